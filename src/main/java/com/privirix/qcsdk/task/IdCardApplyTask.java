/*
 * Submits a real-name verification request (name, ID number and two photo fields) for the current
 * account and reports the outcome through the FuncArtificialCertification platform callback.
 * doTask returns a success result early when the account is already verified or is not a normal
 * account type, so the request goes out only for normal, unverified accounts. A successful reply
 * shows the server message, closes the hosting activity and reports success. A failed reply is
 * shown in an alert whose confirm button reports failure, and a 401 there also logs the account
 * out. Network errors report failure at once, with a toast.
 */
package com.privirix.qcsdk.task;

import android.app.Activity;
import android.text.TextUtils;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.DeviceInfo;
import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.QCAccountManager;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.activity.QCAlertDialog;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.SDKPubConst;
import com.privirix.qcsdk.misc.QCAccountDesc;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.HttpWrapper;
import com.privirix.qcsdk.util.QCSdkToolkit;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实名认证
 */

public class IdCardApplyTask extends QCTask {
    private static final String TAG = "IdCardApplyTask";

    /**
     * Copied field by field into the JSON body under the same names.
     */
    public static class TaskParams {
        public String id_card_name;
        public String id_card;
        public String photo_1;
        public String photo_2;
    }

    @Override
    public void doTask(Object params) {
        super.doTask(params);
        if (!(params instanceof TaskParams)) {
            CtxUtil.showToast("Run id_card_apply_task with unknown parameters");
            return;
        }
        TaskParams taskParams = (TaskParams) params;

        QCAccountDesc cai = QCAccountDesc.getCurrAcct();
        // Both early exits report ResultSuccess, so from the result code alone a caller cannot
        // tell a skipped request from an accepted one.
        if (cai.isRealName()) {
            //已实名认证了
            CtxUtil.showToast(R.string.qc_err_hint_real_name_already);
            QCPlatformEx.getInstance().callback(SDKPubConst.FuncArtificialCertification, SDKPubConst.ResultSuccess, "{}");
            return;
        }

        if (cai.getAcctType() != QCAccountManager.ACCT_TYPE_NORMAL) {
            CtxUtil.showToast(R.string.qc_err_hint_real_name_no_need);
            QCPlatformEx.getInstance().callback(SDKPubConst.FuncArtificialCertification, SDKPubConst.ResultSuccess, "{}");
            return;
        }

        HashMap<String, String> headerMap = new HashMap<>();
        // Put in unconditionally, unlike the optional device and channel headers below.
        headerMap.put("Authorization", cai.getAuthString());
        String deviceId = DeviceInfo.getInstance().getDevId();
        if (deviceId != null) {
            headerMap.put("X-Device-Id", deviceId);
        }

        String channelMark = QCSdkToolkit.getChannelMark(CtxUtil.getAppContext());
        if (!TextUtils.isEmpty(channelMark)) {
            headerMap.put("X-Channel-Mark", channelMark);
        }

        // Building the body can fail only through JSONObject.put; if it does, the task shows a
        // hint toast and returns without any platform callback.
        String body;
        try {

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("id_card_name", taskParams.id_card_name);
            jsonObject.put("id_card", taskParams.id_card);
            jsonObject.put("photo_1", taskParams.photo_1);
            jsonObject.put("photo_2", taskParams.photo_2);
            body = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            CtxUtil.showToast(R.string.qc_err_hint_input_real_name_info);
            return;
        }

        HttpWrapper httpWrapper = new HttpWrapper();
        httpWrapper.sendHttpReq(new String[]{
                        "https://sdk.sdkhost.example/v3/account/id-card-apply"},
                headerMap, body, HttpUtil.Method.POST, new HttpUtil.Callback() {
                    @Override
                    public void onSuccess(String response) {
                        // The activity and hint string are resolved before the null check.
                        // getActivity() falls back to the dispatcher's activity when the stored
                        // reference is gone.
                        final Activity activity = getActivity();
                        final String nullHint = activity.getString(R.string.qc_err_hint_apply_name_failed);
                        if (response == null) {
                            // Dialogs are built on the UI thread. The failure callback for a null
                            // reply is held back until the user presses the positive button.
                            CtxUtil.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    QCAlertDialog.create(activity, activity.getString(R.string.qc_title_artificial_certification),
                                            nullHint).setPositiveBtn(null,new Runnable() {
                                        @Override
                                        public void run() {
                                            QCPlatformEx.getInstance().callback(SDKPubConst.FuncArtificialCertification, SDKPubConst.ResultFailed, "{}");
                                        }
                                    }).show();
                                }
                            });
                            return;
                        }

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            final int code = jsonObject.getInt("code");
                            // "message" is read before the code is checked, so even a 200 reply
                            // without it throws JSONException and ends in the failure callback
                            // below.
                            final String respMsg = jsonObject.getString("message");
                            if (200 != code) {
                                CtxUtil.runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                            // The dialog host is looked up again when this
                                            // runnable runs, while the title string comes from the
                                            // activity captured above.
                                            QCAlertDialog.create(IdCardApplyTask.this.getActivity(), activity.getString(R.string.qc_title_artificial_certification),
                                                    respMsg).setPositiveBtn(null,new Runnable() {
                                                @Override
                                                public void run() {
                                                    QCPlatformEx.getInstance().callback(SDKPubConst.FuncArtificialCertification, SDKPubConst.ResultFailed, "{}");
                                                    // The logout on 401 happens only after the user
                                                    // confirms the dialog, and after the failure
                                                    // callback has been sent.
                                                    if (401 == code) {
                                                        QCAccountManager.getInstance().logout(activity, null);
                                                    }
                                                }
                                            }).show();
                                    }
                                });
                                return;
                            }

                            CtxUtil.showToast(respMsg);

                            // The activity is finished before the success callback fires.
                            ActivityUtil.finishActivity(activity);

                            QCPlatformEx.getInstance().callback(SDKPubConst.FuncArtificialCertification, SDKPubConst.ResultSuccess, "{}");
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                            CtxUtil.showToast(e.getLocalizedMessage());
                        }

                        // Reached only after a JSONException, because every other path above
                        // returns.
                        QCPlatformEx.getInstance().callback(SDKPubConst.FuncArtificialCertification, SDKPubConst.ResultFailed, "{}");
                    }

                    @Override
                    public void onError(int errCode, String errMsg, Exception e) {
                        // Network errors skip the dialog and report failure immediately.
                        QCSdkToolkit.printHttpError(TAG, errCode, errMsg, e);
                        CtxUtil.showToast(R.string.qc_err_hint_apply_name_failed);
                        QCPlatformEx.getInstance().callback(SDKPubConst.FuncArtificialCertification, SDKPubConst.ResultFailed, "{}");
                    }
                });
    }
}
