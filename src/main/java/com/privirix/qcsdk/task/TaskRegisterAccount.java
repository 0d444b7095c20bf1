/*
 * Registers a new account and then either hands it back to the screen that asked for it or carries
 * the login on. The task also hosts the reply parser and the qclogin upsert that TaskBindAccount
 * reuses. The auth value is worked out once, before the request is sent. It decides both whether
 * an Authorization header is sent and, after success, whether the guest's cached credentials are
 * cleared. On success the row is saved first, so both endings, returning a result or refreshing
 * the token, find the account already stored.
 */
package com.privirix.qcsdk.task;

import android.app.Activity;
import android.content.Intent;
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
import com.privirix.qcsdk.util.SQLiteHelper;


import net.sqlcipher.Cursor;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers a phone account with an SMS code. Any srcFunc but RegisterAcct means the bind screen:
 * the guest's token goes along and the guest becomes the new account. A screen opened with "wait"
 * gets the account back as its result; otherwise the login goes on through RefreshToken.
 */
public class TaskRegisterAccount extends QCTask {
    private static final String TAG = "TaskRegisterAccount";

    public static class TaskParams {
        public String account;
        public String password;
        /**
         * Sent as a JSON number, not as text.
         */
        public int code;
    }

    @Override
    void doTask(Object params) {
        super.doTask(params);
        if (!(params instanceof TaskParams)) {
            Log.e(TAG, "Run register task with unknown parameters");
            return;
        }
        final TaskParams acct = (TaskParams) params;
        String body;
        try {
            JSONObject json = new JSONObject();
            json.put("account", acct.account);
            json.put("password", acct.password);
            json.put("code", acct.code);
            json.put("game_id", Integer.parseInt(PropertiesUtil.getPropertyValue("kGameId")));
            body = json.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        // When srcFunc is null it is also not RegisterAcct, so that case is treated as a bind and
        // sends the guest's auth string. A null auth makes requestHeaders leave out the
        // Authorization header.
        final String auth = srcFunc != Func.RegisterAcct ? QCAccountDesc.getCurrAcct().getAuthString() : null;
        new HttpWrapper().sendHttpReq(new String[]{SdkConst.URL_REGISTER_ACCOUNT}, QCSdkToolkit.requestHeaders(auth), body,
                HttpUtil.Method.POST, new HttpUtil.Callback() {
            @Override
            public void onSuccess(String resp) {
                JSONObject data = replyData(resp);
                if (data == null) {
                    return;
                }
                String token = data.optString("access_token", "");
                long expire = data.optLong("expire_at", 0);
                saveAccount(acct.account, acct.password, token, expire);
                // Only the bind path sends the guest's token, so only that path clears the guest.
                if (auth != null) {
                    // The guest is now this account: its stored credentials are spent.
                    QCAccountManager.getInstance().clearCachedGuestAccount();
                }
                final Activity activity = getActivity();
                // A missing "wait" extra counts as false. With "wait" set, the screen gets
                // RESULT_OK and an "account" extra on the UI thread, and the return skips the
                // login-type save and RefreshToken, leaving the next step to whoever opened the
                // screen.
                if (activity != null && activity.getIntent().getBooleanExtra("wait", false)) {
                    CtxUtil.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.setResult(Activity.RESULT_OK, new Intent().putExtra("account", acct.account));
                            activity.finish();
                        }
                    });
                    return;
                }
                PersistentUtil.getInstance().setPersistentValue("last_login_type", String.valueOf(QCAccountManager.LOGIN_TYPE_PWD));
                // The new token and login type go in through the params' desc, so RefreshToken
                // starts from the reply's token for this account.
                TaskRefreshToken.TaskParams tokenParams = new TaskRefreshToken.TaskParams();
                tokenParams.account = acct.account;
                tokenParams.desc.setJwtAndExpire(token, expire);
                tokenParams.desc.setLoginType(QCAccountManager.LOGIN_TYPE_PWD);
                MsgDispatcher.getInstance().doTask(null, Func.RefreshToken, tokenParams, srcFunc);
            }

            @Override
            public void onError(int err, String msg, Exception e) {
                QCSdkToolkit.printHttpError(TAG, err, msg, e);
                CtxUtil.showToast(msg);
            }
        });
    }

    /**
     * The reply's data on code 200; otherwise toasts the server's message and returns null.
     */
    static JSONObject replyData(String resp) {
        try {
            JSONObject json = new JSONObject(resp);
            // For example, {"code":200,"data":{...}} returns the data object, while
            // {"code":401,"message":"m"} shows "m" and returns null. A reply that cannot be
            // parsed, or that lacks code or data, ends in the catch and returns null without a
            // toast.
            if (200 == json.getInt("code")) {
                return json.getJSONObject("data");
            }
            CtxUtil.showToast(json.optString("message"));
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Upserts the account as a password login (type 1), as TaskPwdLogin does.
     */
    static void saveAccount(String account, String password, String token, long expire) {
        SQLiteDatabase db = SQLiteHelper.getInstance(CtxUtil.getAppContext());
        // The lookup is by account text, so registering the same account again updates the
        // existing row instead of adding a second one.
        Cursor cursor = db.rawQuery("SELECT id FROM qclogin WHERE account=?", new Object[]{account});
        // Milliseconds since the epoch. On update, last_login_time and update_time both get this
        // value and create_time is kept; on insert, all three get it.
        long now = System.currentTimeMillis();
        try {
            if (cursor.moveToFirst()) {
                db.execSQL("UPDATE qclogin SET access_token=?, token_expire=?, last_login_time=?, update_time=?, login_type=?, password=? WHERE account=?",
                        new Object[]{token, expire, now, now, QCAccountManager.LOGIN_TYPE_PWD, password, account});
            } else {
                db.execSQL("INSERT INTO qclogin (account, password, access_token, token_expire, login_type, last_login_time, create_time, update_time) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                        new Object[]{account, password, token, expire, QCAccountManager.LOGIN_TYPE_PWD, now, now, now});
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Placed after the try, so the cursor is closed in both branches and also after a caught
        // SQLException.
        cursor.close();
    }
}
