/*
 * Sends the guest's bind request and, on a good reply, turns the local state into a password
 * login. The JSON body is built first, and any failure there, such as a non-numeric kGameId, stops
 * the task before a request is made. The reply is parsed and the row is saved through
 * TaskRegisterAccount's shared helpers. The same current-account object that supplied the auth
 * header is then updated in place and passed on to QueryUserInfo. An HTTP error only logs and
 * toasts, and leaves the guest and the database untouched.
 */
package com.privirix.qcsdk.task;

import android.util.Log;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.QCAccountManager;
import com.privirix.qcsdk.SdkConst;
import com.privirix.qcsdk.misc.QCAccountDesc;
import com.privirix.qcsdk.util.HttpWrapper;
import com.privirix.qcsdk.util.PersistentUtil;
import com.privirix.qcsdk.util.PropertiesUtil;
import com.privirix.qcsdk.util.QCSdkToolkit;

import org.json.JSONObject;

/**
 * Binds the current guest to an existing account (password must match). On success the current
 * account carries that account's token and the flow goes on to QueryUserInfo with srcFunc.
 */
public class TaskBindAccount extends QCTask {
    private static final String TAG = "TaskBindAccount";

    public static class TaskParams {
        public String account;
        public String password;
    }

    @Override
    void doTask(Object params) {
        super.doTask(params);
        // A null or wrongly typed params fails instanceof and is only logged, so no request is
        // sent.
        if (!(params instanceof TaskParams)) {
            Log.e(TAG, "Run bind task with unknown parameters");
            return;
        }
        // Made final so the callback can read the account and password after the request returns.
        final TaskParams acct = (TaskParams) params;
        String body;
        try {
            JSONObject json = new JSONObject();
            json.put("account", acct.account);
            json.put("password", acct.password);
            // Integer.parseInt throws when kGameId is missing or not a number, and the catch then
            // ends the task without sending anything.
            json.put("game_id", Integer.parseInt(PropertiesUtil.getPropertyValue("kGameId")));
            body = json.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        new HttpWrapper().sendHttpReq(new String[]{SdkConst.URL_BIND},
                QCSdkToolkit.requestHeaders(QCAccountDesc.getCurrAcct().getAuthString()), body,
                HttpUtil.Method.POST, new HttpUtil.Callback() {
            @Override
            public void onSuccess(String resp) {
                JSONObject data = TaskRegisterAccount.replyData(resp);
                // Null means the reply was not code 200 or could not be parsed; replyData has
                // already shown any server message.
                if (data == null) {
                    return;
                }
                // Missing fields become an empty token and expiry 0, and these are still written
                // to the database and the account.
                String token = data.optString("access_token", "");
                long expire = data.optLong("expire_at", 0);
                TaskRegisterAccount.saveAccount(acct.account, acct.password, token, expire);
                // The guest is bound now: its stored credentials are spent.
                QCAccountManager.getInstance().clearCachedGuestAccount();
                // Stored as text because PersistentUtil only holds strings; for example,
                // LOGIN_TYPE_PWD 1 is stored as "1".
                PersistentUtil.getInstance().setPersistentValue("last_login_type", String.valueOf(QCAccountManager.LOGIN_TYPE_PWD));
                QCAccountDesc curr = QCAccountDesc.getCurrAcct();
                curr.setJwtAndExpire(token, expire);
                curr.setLoginType(QCAccountManager.LOGIN_TYPE_PWD);
                // The null activity keeps the dispatcher's current one, and srcFunc is passed on
                // so the next step knows which flow began.
                MsgDispatcher.getInstance().doTask(null, Func.QueryUserInfo, curr, srcFunc);
            }

            @Override
            public void onError(int err, String msg, Exception e) {
                QCSdkToolkit.printHttpError(TAG, err, msg, e);
                CtxUtil.showToast(msg);
            }
        });
    }
}
