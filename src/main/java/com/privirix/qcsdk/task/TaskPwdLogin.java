/*
 * Logs in with an account and password and routes the server's answer to storage, a follow-up
 * task, a dialog or a failure callback. doTask builds a JSON body from the credentials and the
 * game id in the properties, adds optional device-id and channel-mark headers, and posts it
 * through HttpWrapper. Code 200 saves the token for password and guest logins, persists the login
 * type and dispatches a RefreshToken task with the same srcFunc. Code 423 shows a dialog offering
 * to bind the guest account or log out. Other codes report a failed login to the game, clearing
 * stored login state in certain 401/403 cases.
 */
package com.privirix.qcsdk.task;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.DeviceInfo;
import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.QCAccountManager;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.activity.QCAlertDialog;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.RegisterBindActivity;
import com.privirix.qcsdk.activity.SDKPubConst;
import com.privirix.qcsdk.misc.QCAccountDesc;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.HttpWrapper;
import com.privirix.qcsdk.util.PersistentUtil;
import com.privirix.qcsdk.util.PropertiesUtil;
import com.privirix.qcsdk.util.QCSdkToolkit;
import com.privirix.qcsdk.util.SQLiteHelper;

import java.util.HashMap;

import net.sqlcipher.Cursor;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskPwdLogin extends QCTask {
    private static final String TAG = "TaskPwdLogin";
    /**
     * Input for doTask. saveAccount compares loginType against LOGIN_TYPE_PWD and
     * LOGIN_TYPE_GUEST, and a successful login persists it as last_login_type.
     */
    public static class TaskParams {
        public String account = null;
        public String password = null;
        public int loginType = 0;
    }

    @Override
    void doTask(Object params) {
        // super.doTask runs before the type check, so it is called even for parameters that are
        // then rejected.
        super.doTask(params);
        // Wrong parameter types only log and return, so no login callback reaches the game in that
        // case.
        if (!(params instanceof TaskParams)) {
            Log.e(TAG, "Run pwd login task with unknown parameters");
            return;
        }
        TaskParams acct = (TaskParams) params;
        String body = null;
        try {
            JSONObject json = new JSONObject();
            json.put("account", acct.account);
            json.put("password", acct.password);
            // If kGameId is missing or not a number, parseInt throws. The catch below then reports
            // failure with null data, not "{}".
            json.put("game_id", Integer.parseInt(PropertiesUtil.getPropertyValue("kGameId")));
            body  = json.toString();
        } catch (Exception e) {
            e.printStackTrace();
            QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultFailed, null);
            return;
        }
        // The header map is created only when there is a device id or channel mark to put in it,
        // so null is passed when neither exists.
        HashMap<String, String> header = null;
        String dev_id = DeviceInfo.getInstance().getDevId();
        if (null != dev_id) {
            header = new HashMap<>();
            header.put("X-Device-Id", dev_id);
        }
        String channelMark = QCSdkToolkit.getChannelMark(CtxUtil.getAppContext());
        if (!TextUtils.isEmpty(channelMark)) {
            if (header == null) {
                header = new HashMap<>();
            }
            header.put("X-Channel-Mark", channelMark);
        }

        HttpWrapper http = new HttpWrapper();
        http.sendHttpReq(new String[]{
                "https://sdk.provider.example/v3/login/account",
                "https://sdk.provider3.example/v3/login/account",
                "https://sdk.provider4.example/v3/login/account"},
                header, body, HttpUtil.Method.POST, new HttpUtil.Callback() {
            @Override
            public void onSuccess(String resp) {
                Log.i(TAG, "onSuccess");
                // The activity is used for string resources and as the host of the guest dialog.
                final Activity activity = getActivity();
                String errMsg = activity.getString(R.string.qc_err_hint_account_login_failed);
                // A null body is treated like a failed login: error toast plus a failed callback
                // with "{}".
                if (null == resp) {
                    CtxUtil.showToast(errMsg);
                    QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultFailed, "{}");
                    return;
                }
                try {
                    JSONObject json = new JSONObject(resp);
                    final int errCode = json.getInt("code");
                    final String message = json.getString("message");   // 错误提示文本
                    // Both 200 and 423 carry a data object with the token. A missing access_token
                    // becomes "" and a missing expire_at becomes 0.
                    if (200 == errCode || 423 == errCode) {
                        JSONObject jsonData = json.getJSONObject("data");
                        final String token = jsonData.optString("access_token", "");
                        final long expire = jsonData.optLong("expire_at", 0);
                        // 423 代表游客登录用户，需要绑定账号，弹出提示框
                        if (423 == errCode) {
                            // The dialog is built inside runOnUIThread, so it is created on the UI
                            // thread whichever thread delivers the response.
                            CtxUtil.runOnUIThread(new Runnable() {
                                @Override
                                public void run() {
                                    QCAlertDialog.create(activity,
                                            json.optString("title", "游客登录"),
                                            message)
                                            .setPositiveBtn(json.optString("button",
                                                    activity.getString(R.string.qc_btn_bind_acct)),
                                                    new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The token is written to the current account only
                                                    // if the user chooses to bind. It is marked as
                                                    // account type 2 and carries srcFunc for the flow
                                                    // that follows. This path writes nothing to the
                                                    // database.
                                                    QCAccountDesc desc = new QCAccountDesc();
                                                    desc.setJwtAndExpire(token, expire);
                                                    desc.setLoginType(acct.loginType);
                                                    desc.setAcctType(2);
                                                    desc.setSrcFunc(srcFunc);
                                                    QCAccountDesc.getCurrAcct().copy(desc);

                                                    Intent bindIntent = new Intent(activity, RegisterBindActivity.class);
                                                    bindIntent.putExtra("forceBind", true);
                                                    ActivityUtil.startBaseActivity(activity, bindIntent, 0);
                                                }
                                            }).setNegativeBtn(activity.getString(R.string.qc_btn_logout), new Runnable() {
                                                @Override
                                                public void run() {
                                                    QCAccountManager.getInstance().logout(activity, null);
                                                }
                                            }).show();
                                }
                            });
                            // Returns without a login callback; what happens next is left to the
                            // dialog's two buttons.
                            return;
                        }
                        // The account is saved before the refresh task is dispatched, so the
                        // stored token exists when that task runs.
                        saveAccount(acct, token, expire);
                        PersistentUtil.getInstance().setPersistentValue("last_login_type",
                                String.valueOf(acct.loginType));
                        TaskRefreshToken.TaskParams tokenParams = new TaskRefreshToken.TaskParams();
                        tokenParams.account = acct.account;
                        tokenParams.desc.setJwtAndExpire(token, expire);
                        tokenParams.desc.setLoginType(acct.loginType);
                        // No success callback is sent here. The login result comes from the
                        // RefreshToken task, which gets this task's srcFunc.
                        MsgDispatcher.getInstance().doTask(null, Func.RefreshToken, tokenParams, srcFunc);
                        return;
                    }
                    // 除下面两种情况外，一律显示原始错误信息并返回登录失败
                    if (!(401 == errCode &&
                            srcFunc != QCTask.Func.PwdLogin) &&
                            !(403 == errCode &&
                                    (srcFunc == QCTask.Func.SilentLogin || srcFunc == QCTask.Func.CreateGuest))) {
                        CtxUtil.showToast(message);
                        QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultFailed, "{}");
                        return;
                    }
                    CtxUtil.showToast(message);
                    // The 403 silent/guest case calls clearLogin(0); the 401 case calls
                    // clearLogin() with no argument.
                    if (403 == errCode &&
                            (srcFunc == QCTask.Func.SilentLogin || srcFunc == QCTask.Func.CreateGuest)) {
                        QCAccountManager.getInstance().clearLogin(0);
                    } else {
                        QCAccountManager.getInstance().clearLogin();
                    }
                    // Unlike the other failures, these carry the server code and message so the
                    // game can tell them apart.
                    JSONObject errJson = new JSONObject();
                    errJson.put("code", errCode);
                    errJson.put("message", message);
                    QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultFailed, errJson.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultFailed, "{}");
                    return;
                }
            }

            @Override
            public void onError(int err, String msg, Exception e) {
                // Transport errors are not retried: generic toast and failed callback.
                QCSdkToolkit.printHttpError(TAG, err, msg, e);
                CtxUtil.showToast(R.string.qc_login_failed);
                QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultFailed, "{}");
                return;
            }
        });
    }

    /**
     * Stores only password and guest logins; other types are ignored. The write is an upsert keyed
     * by account: an existing row is updated and keeps its create_time, otherwise a row is
     * inserted. Timestamps are System.currentTimeMillis values.
     */
    private void saveAccount(TaskParams acct, String access_token, long expire_at) {
        if (acct.loginType == QCAccountManager.LOGIN_TYPE_PWD ||
                acct.loginType == QCAccountManager.LOGIN_TYPE_GUEST) {
            // 记录用户登录数据，写入数据库
            SQLiteDatabase db = SQLiteHelper.getInstance(MsgDispatcher.getInstance().getActivity().getApplicationContext());
            // The database is opened with the application context of the dispatcher's activity.
            Cursor cursor = db.rawQuery("SELECT id FROM qclogin WHERE account=?", new Object[]{acct.account});
            long now = System.currentTimeMillis();
            try {
                if (cursor.moveToFirst()) {
                    db.execSQL("UPDATE qclogin SET access_token=?, token_expire=?, last_login_time=?, update_time=?, login_type=?, password=? WHERE account=?",
                            new Object[]{access_token, expire_at, now, now, acct.loginType, acct.password, acct.account});
                    Log.d(TAG, "insertOrUpdate: update old account");
                } else {
                    db.execSQL("INSERT INTO qclogin (account, password, access_token, token_expire, login_type, last_login_time, create_time, update_time) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                            new Object[]{acct.account, acct.password, access_token, expire_at, acct.loginType, now, now, now});
                    Log.d(TAG, "insertOrUpdate: insert new account");
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }
            cursor.close();
        }
    }
}
