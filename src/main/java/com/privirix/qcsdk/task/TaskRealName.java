/*
 * Submits a real name and ID number for the current account and, on success, hands the account to
 * the QueryUserInfo step. doTask first short-circuits with a FuncRealName success when the account
 * is already verified or is not a normal account. Otherwise it sends a PUT with the Authorization,
 * device and channel headers. Server rejections appear in a dialog, and the failure callback fires
 * when its positive button is tapped. errNum lives in the caller's TaskParams, so failures are
 * counted across submissions only if that same object is reused. From the third counted failure
 * on, the dialog adds a manual-certification hint and a button that opens
 * ArtificialCertificationActivity with the entered name and ID prefilled.
 */
package com.privirix.qcsdk.task;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.DeviceInfo;
import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.QCAccountManager;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.activity.ArtificialCertificationActivity;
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

public class TaskRealName extends QCTask {
    private static final String TAG = "TaskRealName";

    /**
     * errNum is written by this task, so the object doubles as the failure counter between
     * attempts.
     */
    public static class TaskParams {
        public String name;
        public String id_number;
        public int errNum;
    }

    public TaskRealName() {
        super();
    }

    @Override
    void doTask(Object taskParams) {
        super.doTask(taskParams);
        if (!(taskParams instanceof TaskParams)) {
            // A parameter of the wrong type only shows a toast, and no FuncRealName callback is
            // sent.
            CtxUtil.showToast("Run real_name_task with unknown parameters");
            return;
        }
        final TaskParams rnParam = (TaskParams) taskParams;

        QCAccountDesc currAcct = QCAccountDesc.getCurrAcct();
        // The already-verified check comes first, so a verified account of any type gets the
        // "already" toast rather than the "no need" one. Both cases report success.
        if (currAcct.isRealName()) {
            CtxUtil.showToast(R.string.qc_err_hint_real_name_already);
            QCPlatformEx.getInstance().callback(SDKPubConst.FuncRealName, SDKPubConst.ResultSuccess, "{}");
            return;
        }
        if (currAcct.getAcctType() != QCAccountManager.ACCT_TYPE_NORMAL) {
            CtxUtil.showToast(R.string.qc_err_hint_real_name_no_need);
            QCPlatformEx.getInstance().callback(SDKPubConst.FuncRealName, SDKPubConst.ResultSuccess, "{}");
            return;
        }

        // Created unconditionally, since the Authorization header is always present.
        HashMap<String, String> httpHeaders = new HashMap<>();
        httpHeaders.put("Authorization", currAcct.getAuthString());
        String devId = DeviceInfo.getInstance().getDevId();
        if (devId != null) {
            httpHeaders.put("X-Device-Id", devId);
        }
        String channelMark = QCSdkToolkit.getChannelMark(CtxUtil.getAppContext());
        if (!TextUtils.isEmpty(channelMark)) {
            httpHeaders.put("X-Channel-Mark", channelMark);
        }

        String body;
        try {
            JSONObject js = new JSONObject();
            js.put("real_name", rnParam.name);
            js.put("card_no", rnParam.id_number);
            body = js.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            CtxUtil.showToast(R.string.qc_err_hint_input_real_name_info);
            return;
        }

        new HttpWrapper().sendHttpReq(
                new String[] {
                        "https://sdk.gamesdk.example/v3/account",
                        "https://sdk3.gamesdk.example/v3/account",
                        "https://sdk4.gamesdk.example/v3/account"
                },
                httpHeaders,
                body,
                HttpUtil.Method.PUT,
                new HttpUtil.Callback() {
                    @Override
                    public void onSuccess(String result) {
                        // Captured once and reused inside the dialog runnables for strings, the
                        // logout and the certification intent.
                        final Activity activity = getActivity();
                        final String failHint = activity.getString(R.string.qc_err_hint_real_name_failed);
                        // An empty result shows the failure dialog on the UI thread. The failure
                        // callback is sent only when its positive button is tapped, not when the
                        // dialog first appears.
                        if (result == null) {
                            CtxUtil.runOnUIThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            QCAlertDialog.create(
                                                    activity,
                                                    activity.getString(R.string.qc_title_real_name),
                                                    failHint
                                            ).setPositiveBtn(
                                                    null,
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            QCPlatformEx.getInstance().callback(SDKPubConst.FuncRealName, SDKPubConst.ResultFailed, "{}");
                                                        }
                                                    }
                                            ).show();
                                        }
                                    }
                            );
                            return;
                        }
                        try {
                            JSONObject jResult = new JSONObject(result);
                            final int retcode = jResult.getInt("code");
                            if (200 != retcode) {
                                final String message = jResult.getString("message");
                                // All dialog work, including the errNum increment, runs on the UI
                                // thread. errNum is therefore updated before it is read to choose
                                // the text.
                                CtxUtil.runOnUIThread(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                // A 401 does not count toward the
                                                // manual-certification threshold. For example,
                                                // starting from errNum 0, three non-401 rejections
                                                // move it to 1, 2 and then 3, and only the third
                                                // shows the extended hint and button.
                                                if (401 != retcode) {
                                                    ++rnParam.errNum;
                                                }
                                                String hintStr;
                                                String btnTxt;
                                                if (rnParam.errNum <= 2) {
                                                    hintStr = message;
                                                }
                                                else {
                                                    hintStr = message + " 您已连续3次及以上实名信息错误，海外及无法正常认证的用户" +
                                                                "可以提交证件照正面及手持证件照图片进行人工认证。";
                                                }
                                                // The same threshold as the hint above. A null
                                                // button text is passed for the first two failures,
                                                // and the certification button label only from the
                                                // third on.
                                                if (rnParam.errNum <= 2) {
                                                    btnTxt = null;
                                                }
                                                else {
                                                    btnTxt = "去人工认证";
                                                }
                                                // The dialog is built on getActivity() while its
                                                // strings come from the captured activity, so the
                                                // two can differ if the current activity changes
                                                // between calls.
                                                QCAlertDialog.create(
                                                        getActivity(),
                                                        activity.getString(R.string.qc_title_real_name),
                                                        hintStr
                                                ).setPositiveBtn(
                                                        btnTxt,
                                                        new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                // The failure callback fires before the follow-up
                                                                // action: a logout for 401, or the
                                                                // manual-certification screen once errNum is above
                                                                // 2.
                                                                QCPlatformEx.getInstance().callback(SDKPubConst.FuncRealName, SDKPubConst.ResultFailed, "{}");
                                                                if (401 == retcode) {
                                                                    QCAccountManager.getInstance().logout(activity, null);
                                                                }
                                                                else {
                                                                    if (rnParam.errNum > 2) {
                                                                        // go to artificial certification
                                                                        Intent intent = new Intent(activity, ArtificialCertificationActivity.class);
                                                                        intent.putExtra("name", rnParam.name);
                                                                        intent.putExtra("idCard", rnParam.id_number);
                                                                        // The screen is started with request code 0, and the
                                                                        // name and ID entered by the user are passed along.
                                                                        ActivityUtil.startBaseActivity(activity, intent, 0);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                ).show();
                                            }
                                        }
                                );
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            CtxUtil.showToast(e.getLocalizedMessage());
                            QCPlatformEx.getInstance().callback(SDKPubConst.FuncRealName, SDKPubConst.ResultFailed, "{}");
                            return;
                        }
                        // Reached only with code 200. No FuncRealName success is reported here;
                        // the current account is passed on to QueryUserInfo with the original
                        // srcFunc.
                        MsgDispatcher.getInstance().doTask(
                                activity,
                                Func.QueryUserInfo,
                                QCAccountDesc.getCurrAcct(),
                                srcFunc
                        );
                    }

                    @Override
                    public void onError(int errCode, String errHint, Exception e) {
                        // Network errors show a toast and report failure. There is no timeout
                        // retry here, unlike the login steps.
                        QCSdkToolkit.printHttpError(TAG, errCode, errHint, e);
                        CtxUtil.showToast(R.string.qc_err_hint_real_name_failed);
                        QCPlatformEx.getInstance().callback(SDKPubConst.FuncRealName, SDKPubConst.ResultFailed, "{}");
                    }
                }
        );
    }
}
