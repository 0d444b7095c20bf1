/*
 * Changes an account's password with a PUT request that carries the account, the new password and
 * a numeric verification code, then picks the next step from the flow that started the task.
 * Failures are shown as toasts or only logged, and this task sends no platform callback. On a 200
 * reply, onChangePasswordSuccess works in one of two ways. When srcFunc is one of the login or
 * guest-bind flows, it hands the new credentials to a GuestBind task. Otherwise it shows a dialog
 * that logs the user out and then finishes all activities.
 */
package com.privirix.qcsdk.task;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.QCAccountManager;
import com.privirix.qcsdk.activity.QCAlertDialog;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.misc.AsyncCallback;
import com.privirix.qcsdk.misc.QCAccountDesc;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.HttpWrapper;
import com.privirix.qcsdk.util.QCSdkToolkit;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改密码
 */

public class TaskChgPwd extends QCTask {
    private static final String TAG = "TaskChgPwd";

    /**
     * code is an int, so it is sent as a JSON number rather than a string.
     */
    public static class TaskParams {
        public String account;
        public String password;
        public int code;
    }

    @Override
    void doTask(Object params) {
        super.doTask(params);
        if (!(params instanceof TaskParams)) {
            Log.e(TAG, "Run chg_pwd task with unknown parameters");
            return;
        }

        final TaskParams taskParams = (TaskParams) params;

        String body;
        // A failure while building the body ends the task silently, with no toast or callback.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("account", taskParams.account);
            jsonObject.put("password", taskParams.password);
            jsonObject.put("code", taskParams.code);
            body = jsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // The device header here comes from QCSdkToolkit.getDispatchId rather than from
        // DeviceInfo.
        String devId = QCSdkToolkit.getDispatchId();
        final HashMap<String, String> headerMap = new HashMap<>();
        QCAccountDesc cai = QCAccountDesc.getCurrAcct();
        // The Authorization header is optional here, so the request is still sent when no account
        // has an auth string.
        if (cai != null && cai.getAuthString() != null) {
            headerMap.put("Authorization", cai.getAuthString());
        }

        if (devId != null) {
            headerMap.put("X-Device-Id", devId);
        }

        String channelMark = QCSdkToolkit.getChannelMark(CtxUtil.getAppContext());
        if (!TextUtils.isEmpty(channelMark)) {
            headerMap.put("X-Channel-Mark", channelMark);
        }

        HttpWrapper httpWrapper = new HttpWrapper();
        // The same path on three hosts is passed to HttpWrapper.
        httpWrapper.sendHttpReq(new String[]{
                        "https://sdk.sdkhost.example/v3/account",
                        "https://sdk.sdkhost3.example/v3/account",
                        "https://sdk.sdkhost4.example/v3/account"},
                headerMap, body, HttpUtil.Method.PUT, new HttpUtil.Callback() {
                    @Override
                    public void onSuccess(String response) {

                        // The activity captured here is reused for the success dialog and the
                        // logout, so both are tied to the activity present when the reply arrives.
                        Activity activity = getActivity();
                        String nullHint = activity.getString(R.string.qc_change_password_failed);
                        if (response == null) {
                            CtxUtil.showToast(nullHint);
                            return;
                        }

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int code = jsonObject.getInt("code");
                            // A non-200 reply shows the server's "message"; if that key is absent,
                            // the JSONException path returns without any toast.
                            if (200 != code) {
                                CtxUtil.showToast(jsonObject.getString("message"));
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return;
                        }

                        // Only a parsed 200 reply reaches this call.
                        onChangePasswordSuccess(taskParams, activity);
                    }

                    @Override
                    public void onError(int errCode, String errMsg, Exception e) {
                        // Network errors are only logged; the user sees no toast.
                        QCSdkToolkit.printHttpError(TAG, errCode, errMsg, e);
                    }
                });
    }

    /**
     * With srcFunc left at its QCTask default of None, the default branch runs. Example: with
     * srcFunc PwdLogin and params {account "a", password "p"}, a GuestBind task is dispatched with
     * account "a", password "p" and srcFunc still PwdLogin.
     */
    private void onChangePasswordSuccess(TaskParams params, Activity activity) {
        // 同GuestBind任务
        switch(srcFunc) {
            case CodeLogin:
            case PwdLogin:
            case QuickLogin:
            case SilentLogin:
            case CreateGuest:
            case GuestBind: {
                TaskBindAccount.TaskParams bas = new TaskBindAccount.TaskParams();
                bas.account = params.account;
                bas.password = params.password;
                // Uses getActivity() rather than the activity argument, so the dispatcher's
                // fallback applies if the stored reference has been cleared.
                MsgDispatcher.getInstance().doTask(getActivity(), Func.GuestBind, bas, srcFunc);
            }
            break;
            default: {
                CtxUtil.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        QCAlertDialog.create(activity, activity.getString(R.string.qc_title_chg_pwd),
                                activity.getString(R.string.qc_desc_chg_pwd_success_and_logout))
                                .setPositiveBtn(activity.getString(R.string.qc_btn_confirm), new Runnable() {
                                    @Override
                                    public void run() {
                                        // All activities are finished only once logout invokes its
                                        // callback, not when the button is pressed.
                                        QCAccountManager.getInstance().logout(activity, new AsyncCallback<JSONObject>() {
                                            @Override
                                            public void execute(JSONObject jsonObject) {
                                                ActivityUtil.finishAllActivities();
                                            }
                                        });
                                    }
                                }).show();
                    }
                });
            }
            break;
        }
    }
}
