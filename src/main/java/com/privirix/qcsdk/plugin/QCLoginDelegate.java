/*
 * Gathers the SDK's login entry points: each one ends by handing a task to MsgDispatcher, and
 * failures before that point report FuncLogin failed to the game through QCPlatformEx. Guest
 * credentials live in PersistentUtil, with a JSON copy on shared storage that is written only once
 * the storage permission is granted. Stored accounts are read and deleted in table qclogin of the
 * SQLiteHelper (sqlcipher) database. The guest timer is a counter in PersistentUtil;
 * onGuestLimitTrigger is meant to follow once increaseGuestTimer reports the threshold.
 */
package com.privirix.qcsdk.plugin;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.QCAccountManager;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.SdkConst;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.RegisterBindActivity;
import com.privirix.qcsdk.activity.SDKPubConst;
import com.privirix.qcsdk.misc.AsyncCallback;
import com.privirix.qcsdk.misc.QCAccountDesc;
import com.privirix.qcsdk.task.MsgDispatcher;
import com.privirix.qcsdk.task.QCTask;
import com.privirix.qcsdk.task.TaskCodeLogin;
import com.privirix.qcsdk.task.TaskPwdLogin;
import com.privirix.qcsdk.task.TaskRefreshToken;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.FileUtil;
import com.privirix.qcsdk.util.HttpWrapper;
import com.privirix.qcsdk.util.PersistentUtil;
import com.privirix.qcsdk.util.PropertiesUtil;
import com.privirix.qcsdk.util.QCSdkToolkit;
import com.privirix.qcsdk.util.SQLiteHelper;


import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONObject;

/**
 * Login paths (guest, password, code, silent), logout, the stored accounts in table qclogin, and the
 * guest's play time (seconds, kept per guest account under "guest_time_" + account).
 */
public class QCLoginDelegate {
    private static final String TAG = "QCLoginDelegate";
    private static final String GUEST_TIME_PREFIX = "guest_time_";

    /**
     * Logs in the stored guest, or first creates one on the server and keeps its credentials.
     */
    public static void guestLogin(final Activity activity) {
        // Credentials are looked up in order: persistent values, then the shared-storage copy,
        // then a new guest created on the server.
        PersistentUtil pu = PersistentUtil.getInstance();
        String account = pu.getPersistentValue(SdkConst.GUEST_ACCOUNT);
        String password = pu.getPersistentValue(SdkConst.GUEST_PASSWORD);
        if ((TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) && FileUtil.isFileExist(guestFilePath())) {
            // A copy left on shared storage by an earlier install.
            try {
                JSONObject copy = new JSONObject(FileUtil.readFile(guestFilePath()));
                account = copy.getString("account");
                password = copy.getString("password");
                // Copied back into persistent values, so later calls and saveGuestCopy read them
                // from there.
                pu.setPersistentValue(SdkConst.GUEST_ACCOUNT, account);
                pu.setPersistentValue(SdkConst.GUEST_PASSWORD, password);
            } catch (Exception e) {
                // Clearing account makes the check below fail, so an unreadable copy leads to
                // creating a new guest.
                account = null;
            }
        }
        if (!TextUtils.isEmpty(account) && !TextUtils.isEmpty(password)) {
            loginGuest(activity, account, password);
            return;
        }
        String body;
        try {
            // kGameId must parse as an int; if it is missing or not numeric, no request is sent
            // and the game gets a failed login.
            body = new JSONObject().put("game_id", Integer.parseInt(PropertiesUtil.getPropertyValue("kGameId"))).toString();
        } catch (Exception e) {
            e.printStackTrace();
            // A failed login here always carries "{}" as its payload.
            QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultFailed, "{}");
            return;
        }
        new HttpWrapper().sendHttpReq(new String[]{SdkConst.URL_CREATE_GUEST}, QCSdkToolkit.requestHeaders(null), body,
                HttpUtil.Method.POST, new HttpUtil.Callback() {
            @Override
            public void onSuccess(String resp) {
                try {
                    JSONObject json = new JSONObject(resp);
                    // A reply whose code is not 200 shows the server's message and ends the login
                    // as failed.
                    if (200 != json.getInt("code")) {
                        CtxUtil.showToast(json.optString("message"));
                        QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultFailed, "{}");
                        return;
                    }
                    JSONObject data = json.getJSONObject("data");
                    final String acc = data.getString("account");
                    final String pwd = data.getString("password");
                    // Stored before the UI step, because saveGuestCopy, whether called here or
                    // after a later permission grant, reads the credentials from persistent
                    // values.
                    PersistentUtil.getInstance().setPersistentValue(SdkConst.GUEST_ACCOUNT, acc);
                    PersistentUtil.getInstance().setPersistentValue(SdkConst.GUEST_PASSWORD, pwd);
                    CtxUtil.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            if (storageGranted(activity)) {
                                saveGuestCopy();
                            } else {
                                // The login below does not wait for this answer;
                                // onRequestPermissionsResult writes the copy if the permission is
                                // granted.
                                ActivityCompat.requestPermissions(activity,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, SDKPubConst.RC_GuestStorage);
                            }
                            loginGuest(activity, acc, pwd);
                        }
                    });
                } catch (Exception e) {
                    // A malformed reply or a missing data field fails the login the same way as a
                    // server refusal.
                    e.printStackTrace();
                    QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultFailed, "{}");
                }
            }

            @Override
            public void onError(int err, String msg, Exception e) {
                QCSdkToolkit.printHttpError(TAG, err, msg, e);
                // Transport errors show the generic login-failed text rather than a message from
                // the server.
                CtxUtil.showToast(R.string.qc_login_failed);
                QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultFailed, "{}");
            }
        });
    }

    private static void loginGuest(Activity activity, String account, String password) {
        // Guests log in by password too; only the login type and srcFunc CreateGuest tell the
        // session apart.
        pwdLogin(activity, account, password, QCAccountManager.LOGIN_TYPE_GUEST, QCTask.Func.CreateGuest);
    }

    public static void pwdLogin(Activity activity, String account, String password) {
        pwdLogin(activity, account, password, QCAccountManager.LOGIN_TYPE_PWD, QCTask.Func.PwdLogin);
    }

    /**
     * Always dispatches a PwdLogin task; srcFunc is passed to MsgDispatcher alongside it and names
     * the entry point that asked.
     */
    private static void pwdLogin(Activity activity, String account, String password, int loginType, QCTask.Func srcFunc) {
        TaskPwdLogin.TaskParams params = new TaskPwdLogin.TaskParams();
        params.account = account;
        params.password = password;
        params.loginType = loginType;
        MsgDispatcher.getInstance().doTask(activity, QCTask.Func.PwdLogin, params, srcFunc);
    }

    public static void codeLogin(Activity activity, String mobile, String code) {
        TaskCodeLogin.TaskParams params = new TaskCodeLogin.TaskParams();
        params.account = mobile;
        try {
            // A code that is not a whole number shows the input hint and sends nothing.
            params.code = Integer.parseInt(code);
        } catch (NumberFormatException e) {
            CtxUtil.showToast(R.string.qc_err_hint_input_code);
            return;
        }
        MsgDispatcher.getInstance().doTask(activity, QCTask.Func.CodeLogin, params, QCTask.Func.CodeLogin);
    }

    /**
     * Restores the newest stored row of this login type through RefreshToken; false when there is
     * none with a token.
     */
    public static boolean silentLogin(Activity activity, int loginType) {
        SQLiteDatabase db = SQLiteHelper.getInstance(CtxUtil.getAppContext());
        // Only the most recently used row of the type is read, so an older row with a token is
        // never tried when the newest has none.
        Cursor cursor = db.rawQuery("SELECT account, access_token, token_expire FROM qclogin WHERE login_type=? ORDER BY last_login_time DESC LIMIT 1",
                new Object[]{loginType});
        TaskRefreshToken.TaskParams params = null;
        if (cursor.moveToFirst()) {
            String token = cursor.getString(cursor.getColumnIndexOrThrow("access_token"));
            if (!TextUtils.isEmpty(token)) {
                params = new TaskRefreshToken.TaskParams();
                params.account = cursor.getString(cursor.getColumnIndexOrThrow("account"));
                // The stored token and expiry seed the RefreshToken task; whether they are still
                // valid is not checked here.
                params.desc.setJwtAndExpire(token, cursor.getLong(cursor.getColumnIndexOrThrow("token_expire")));
                params.desc.setLoginType(loginType);
            }
        }
        cursor.close();
        if (params == null) {
            return false;
        }
        // true means only that the task was dispatched, not that the login succeeded.
        MsgDispatcher.getInstance().doTask(activity, QCTask.Func.RefreshToken, params, QCTask.Func.SilentLogin);
        return true;
    }

    /**
     * Revokes the token on the server. cb gets 0, the server's code, or -1 on a transport error,
     * on the UI thread.
     */
    public static void logout(QCAccountDesc acct, final AsyncCallback<Integer> cb) {
        // Without a session or a token there is nothing to revoke, so cb gets 0 without a request.
        String auth = acct == null ? null : acct.getAuthString();
        if (auth == null) {
            answer(cb, 0);
            return;
        }
        new HttpWrapper().sendHttpReq(new String[]{SdkConst.URL_LOGINOUT}, QCSdkToolkit.requestHeaders(auth), "{}",
                HttpUtil.Method.POST, new HttpUtil.Callback() {
            @Override
            public void onSuccess(String resp) {
                // Stays -1 when the reply can't be parsed, so a garbled reply reads like a
                // transport error.
                int code = -1;
                try {
                    code = new JSONObject(resp).getInt("code");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Example: code 200 gives 0, and code 401 gives 401.
                answer(cb, 200 == code ? 0 : code);
            }

            @Override
            public void onError(int err, String msg, Exception e) {
                QCSdkToolkit.printHttpError(TAG, err, msg, e);
                answer(cb, -1);
            }
        });
    }

    /**
     * A null cb is allowed and skips the answer; otherwise errno is delivered on the UI thread,
     * even when it is known at once.
     */
    private static void answer(final AsyncCallback<Integer> cb, final int errno) {
        if (cb == null) {
            return;
        }
        CtxUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                cb.execute(errno);
            }
        });
    }

    /**
     * Forgets every stored non-guest account.
     */
    public static void clearNormal() {
        // Guest rows and the guest credentials stay untouched.
        SQLiteHelper.getInstance(CtxUtil.getAppContext()).execSQL("DELETE FROM qclogin WHERE login_type<>?", new Object[]{QCAccountManager.LOGIN_TYPE_GUEST});
    }

    /**
     * Forgets the guest: its rows, its credentials and their copy on shared storage.
     */
    public static void clearGuest() {
        SQLiteHelper.getInstance(CtxUtil.getAppContext()).execSQL("DELETE FROM qclogin WHERE login_type=?", new Object[]{QCAccountManager.LOGIN_TYPE_GUEST});
        // Together with the file delete below, this makes the next guestLogin create a new guest
        // on the server.
        PersistentUtil.getInstance().setPersistentValue(SdkConst.GUEST_ACCOUNT, null);
        PersistentUtil.getInstance().setPersistentValue(SdkConst.GUEST_PASSWORD, null);
        // The delete result is ignored, so a missing copy is no error.
        new java.io.File(guestFilePath()).delete();
    }

    public static void removeNormal(Context ctx, String account) {
        // Matches on the account alone, so rows of any login type with that account are removed.
        SQLiteHelper.getInstance(ctx).execSQL("DELETE FROM qclogin WHERE account=?", new Object[]{account});
    }

    /**
     * Password-login accounts (columns account, password), newest first. The caller closes it.
     */
    public static Cursor loadCacheAccounts(Context ctx) {
        return SQLiteHelper.getInstance(ctx).rawQuery(
                "SELECT account, password FROM qclogin WHERE login_type=? ORDER BY last_login_time DESC", new Object[]{QCAccountManager.LOGIN_TYPE_PWD});
    }

    /**
     * Nothing to move: QCAccountManager.loadOldData already turns the legacy last_account /
     * last_password pair into login type LAST, which shows the login screen.
     */
    public static void loadOldData(Context ctx) {
    }

    /**
     * Answer to the storage request made when the guest was created: a grant writes the copy.
     */
    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result is checked, since the request named a single permission.
        if (requestCode == SDKPubConst.RC_GuestStorage && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            saveGuestCopy();
        }
    }

    public static long getGuestTime() {
        try {
            // A missing or non-numeric value reads as 0, as for a new guest.
            return Long.parseLong(PersistentUtil.getInstance().getPersistentValue(guestTimeKey()));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Adds step seconds to the guest's time; true once it reaches threshold.
     */
    public static boolean increaseGuestTimer(long step, long threshold) {
        // Example: stored 3560, step 60 and threshold 3600 save 3620 and return true; the count
        // keeps growing past the threshold.
        long time = getGuestTime() + step;
        PersistentUtil.getInstance().setPersistentValue(guestTimeKey(), String.valueOf(time));
        return time >= threshold;
    }

    /**
     * The guest's time is up: the bind screen opens and can only be left by binding or logging out.
     */
    public static void onGuestLimitTrigger() {
        CtxUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // Prefers the SDK's top screen and falls back to the game's activity; with
                // neither, the trigger is logged and dropped.
                Activity activity = ActivityUtil.getCurrActivity();
                if (activity == null) {
                    activity = MsgDispatcher.getInstance().getGameActivity();
                }
                if (activity == null) {
                    Log.e(TAG, "onGuestLimitTrigger: no activity");
                    return;
                }
                Intent intent = new Intent(activity, RegisterBindActivity.class);
                intent.putExtra("forceBind", true);
                ActivityUtil.startBaseActivity(activity, intent, 0);
            }
        });
    }

    private static String guestTimeKey() {
        // Keyed by the current guest account, so a new guest starts from 0; with no guest stored,
        // the bare prefix is the key.
        String account = PersistentUtil.getInstance().getPersistentValue(SdkConst.GUEST_ACCOUNT);
        return GUEST_TIME_PREFIX + (account == null ? "" : account);
    }

    private static boolean storageGranted(Activity activity) {
        return ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    private static String guestFilePath() {
        // One file per game id, in a qcsdk folder at the root of external storage.
        return Environment.getExternalStorageDirectory().getPath() + "/qcsdk/guest_"
                + PropertiesUtil.getPropertyValue("kGameId");
    }

    private static void saveGuestCopy() {
        try {
            JSONObject copy = new JSONObject();
            copy.put("account", PersistentUtil.getInstance().getPersistentValue(SdkConst.GUEST_ACCOUNT));
            copy.put("password", PersistentUtil.getInstance().getPersistentValue(SdkConst.GUEST_PASSWORD));
            // Any failure is printed and ignored; the login does not depend on this copy.
            FileUtil.saveFile(guestFilePath(), copy.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
