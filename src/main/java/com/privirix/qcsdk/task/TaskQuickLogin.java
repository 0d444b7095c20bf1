/*
 * Exchanges a carrier quick-login token for an access token, stores it, and passes it on to the
 * token-refresh step. doTask builds a JSON body from TaskParams, the configured game id and the
 * game version. It adds optional device and channel headers and posts the request through
 * HttpWrapper. On a 200 reply, saveAccount writes the token to the qclogin row for the quick login
 * type, the last login type is persisted, and a RefreshToken task is dispatched with the same
 * srcFunc. The other paths after the type check report a FuncLogin failure through QCPlatformEx,
 * except timeouts, which rerun doTask and count attempts in retryCount.
 */
package com.privirix.qcsdk.task;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.DeviceInfo;
import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.QCAccountManager;
import com.privirix.qcsdk.QCConfigManager;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.SDKPubConst;
import com.privirix.qcsdk.util.HttpWrapper;
import com.privirix.qcsdk.util.PersistentUtil;
import com.privirix.qcsdk.util.PropertiesUtil;
import com.privirix.qcsdk.util.QCLog;
import com.privirix.qcsdk.util.QCSdkToolkit;
import com.privirix.qcsdk.util.SQLiteHelper;

import java.util.HashMap;
import java.util.concurrent.TimeoutException;

import net.sqlcipher.Cursor;
import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskQuickLogin extends QCTask {
    private static final String TAG = "TaskQuickLogin";

    /**
     * Input for one quick-login attempt. token and carrier always go into the body, while code is
     * added only when it is non-empty.
     */
    public static class TaskParams {
        public String token;
        public String code;
        public String carrier;
    }

    public TaskQuickLogin() {
        super();
        // Names the step that follows this one. The success path also dispatches RefreshToken
        // explicitly.
        nextFunc = Func.RefreshToken;
    }

    @Override
    void doTask(Object taskParams) {
        super.doTask(taskParams);
        // A parameter of the wrong type is only logged, so the caller gets no FuncLogin callback
        // at all.
        if (!(taskParams instanceof TaskParams)) {
            Log.e(TAG, "Run quick_login_task with unknown parameters");
            return;
        }

        TaskParams params = (TaskParams)taskParams;
        String body = null;
        try {
            JSONObject json = new JSONObject();
            json.put("token", params.token);
            json.put("carrier", params.carrier);
            if (!TextUtils.isEmpty(params.code)) {
                json.put("code", params.code);
            }
            // Integer.parseInt throws NumberFormatException when the kGameId property is absent or
            // not numeric. The catch below takes any Exception, so that case also ends in the
            // failure callback.
            json.put("game_id", Integer.parseInt(PropertiesUtil.getPropertyValue("kGameId")));
            json.put("os", "android");
            String gameVer = QCConfigManager.getGameSettingsInst().getGameVersion();
            if (!TextUtils.isEmpty(gameVer)) {
                json.put("version", gameVer);
            }
            body = json.toString();
        } catch (Exception e) {
            e.printStackTrace();
            QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultFailed, "{}");
            return;
        }

        QCLog.d(TAG, body);
        // The header map is created lazily, so it is still null when there is neither a device id
        // nor a channel mark, and HttpWrapper then receives null.
        HashMap<String, String> httpHeaders = null;
        String devId = DeviceInfo.getInstance().getDevId();
        if (devId != null) {
            httpHeaders = new HashMap<>();
            httpHeaders.put("X-Device-Id", devId);
        }
        String channelMark = QCSdkToolkit.getChannelMark(CtxUtil.getAppContext());
        if (!TextUtils.isEmpty(channelMark)) {
            if (null == httpHeaders) {
                httpHeaders = new HashMap<>();
            }
            httpHeaders.put("X-Channel-Mark", channelMark);
        }
        // Passes the same login path on three hosts, together with the headers and body built
        // above, as a POST.
        new HttpWrapper().sendHttpReq(
                new String[] {
                        "https://sdk.gamesdk.example/v3/login/phone",
                        "https://sdk3.gamesdk.example/v3/login/phone",
                        "https://sdk4.gamesdk.example/v3/login/phone"
                },
                httpHeaders,
                body,
                HttpUtil.Method.POST,
                new HttpUtil.Callback() {
                    @Override
                    public void onSuccess(String result) {
                        // Loaded before the null check, but it is used only for the empty-result
                        // toast.
                        final String errHint =
                                getActivity().getString(R.string.qc_err_hint_quick_login_failed);
                        if (result == null) {
                            CtxUtil.showToast(errHint);
                            QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultFailed, "{}");
                            return;
                        }
                        try {
                            JSONObject jResult = new JSONObject(result);
                            // getInt and getString throw JSONException when a key is missing. The
                            // catch at the end of this method turns that into a plain failure
                            // callback.
                            final int retcode = jResult.getInt("code");
                            String accessToken;
                            long tokenExpire;
                            // On a non-200 code the server message is toasted. Only 401 also
                            // clears the stored login and returns the code and message. For
                            // example, 401 "expired" gives {"code":401,"message":"expired"}, while
                            // any other code gives "{}".
                            if (200 != retcode) {
                                final String message = jResult.getString("message");
                                CtxUtil.showToast(message);
                                if (401 == retcode) {
                                    QCAccountManager.getInstance().clearLogin();
                                    JSONObject error = new JSONObject();
                                    error.put("code", retcode);
                                    error.put("message", message);
                                    QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultFailed, error.toString());
                                } else {
                                    QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultFailed, "{}");
                                }
                                return;
                            }

                            JSONObject data = jResult.getJSONObject("data");
                            accessToken = data.getString("access_token");
                            tokenExpire = data.getLong("expire_at");
                            // The row is saved before the refresh task runs. That task receives a
                            // null account and so updates qclogin by login_type, which only works
                            // if this quick-login row already exists.
                            saveAccount(accessToken, tokenExpire);
                            PersistentUtil.getInstance().setPersistentValue("last_login_type", String.valueOf(QCAccountManager.LOGIN_TYPE_QUICK));
                            // A fresh TaskParams carries the new token and its expiry. If the
                            // token counts as unexpired, the refresh task skips the network and
                            // goes straight to QueryUserInfo.
                            TaskRefreshToken.TaskParams taskParams = new TaskRefreshToken.TaskParams();
                            taskParams.desc.setJwtAndExpire(accessToken, tokenExpire);
                            taskParams.desc.setLoginType(QCAccountManager.LOGIN_TYPE_QUICK);
                            // No activity is passed here; the refresh task obtains its own through
                            // getActivity.
                            MsgDispatcher.getInstance().doTask(
                                    null,
                                    Func.RefreshToken,
                                    taskParams,
                                    srcFunc
                            );
                        } catch (JSONException e) {
                            e.printStackTrace();
                            QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultFailed, "{}");
                        }
                    }

                    @Override
                    public void onError(int errCode, String errHint, Exception e) {
                        QCSdkToolkit.printHttpError(TAG, errCode, errHint, e);
                        // A timeout starts another full attempt with the same params, including
                        // the request body, up to three attempts. Every other error, and the
                        // third timeout, ends with the failure callback.
                        if (e instanceof TimeoutException && ++retryCount < 3) {   /* 超时重试 */
                            doTask(taskParams);
                        } else {
                            QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultFailed, "{}");
                        }
                    }
                }
        );
    }

    /**
     * Upserts the single qclogin row keyed by the quick login type: an insert when no row matches,
     * otherwise an update. create_time is set only on insert. An SQLException is printed and
     * swallowed, so doTask goes on to dispatch the refresh step even if nothing was stored.
     */
    private void saveAccount(String accessToken, long tokenExpire) {
        final Context ctx = CtxUtil.getAppContext();
        SQLiteDatabase db = SQLiteHelper.getInstance(ctx);
        // Boxed so that it can go straight into the Object[] bind arguments of both the query and
        // the writes.
        Integer loginType = QCAccountManager.LOGIN_TYPE_QUICK;
        Cursor cursor = db.rawQuery(
                "SELECT id FROM qclogin WHERE login_type=?",
                new Object[] { loginType }
        );

        // One timestamp is used for every time column, so a new row has equal last_login_time,
        // create_time and update_time.
        long now = System.currentTimeMillis();
        try {
            if (!cursor.moveToFirst()) {
                db.execSQL(
                        "INSERT INTO qclogin (login_type, access_token, token_expire, last_login_time, create_time, update_time) VALUES (?, ?, ?, ?, ?, ?)",
                        new Object[] {
                                loginType, accessToken, Long.valueOf(tokenExpire), Long.valueOf(now), Long.valueOf(now), Long.valueOf(now)
                        }
                );
                Log.d(TAG, "insertOrUpdate: insert new account of quick login");
            } else {
                db.execSQL(
                        "UPDATE qclogin SET access_token=?, token_expire=?, last_login_time=?, update_time=? WHERE login_type=?",
                        new Object[] {
                                accessToken, Long.valueOf(tokenExpire), Long.valueOf(now), Long.valueOf(now), loginType
                        }
                );
                Log.d(TAG, "insertOrUpdate: update quick login account");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        cursor.close();
    }
}
