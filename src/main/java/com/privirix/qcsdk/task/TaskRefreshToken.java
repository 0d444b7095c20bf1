/*
 * Renews the stored access token when it has expired and then continues to the QueryUserInfo step.
 * When the token in TaskParams.desc is still valid, doTask dispatches QueryUserInfo at once,
 * without any request. Otherwise it POSTs with no body and the old token in the Authorization
 * header. A 200 reply updates desc, writes the new token to the qclogin table through
 * saveAccessToken, and dispatches QueryUserInfo with the same srcFunc. Failures report FuncLogin
 * failure; 401, and 403 when srcFunc is SilentLogin, also log the user out, and timeouts rerun
 * doTask up to three attempts in all.
 */
package com.privirix.qcsdk.task;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.DeviceInfo;
import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.QCAccountManager;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.SDKPubConst;
import com.privirix.qcsdk.misc.QCAccountDesc;
import com.privirix.qcsdk.util.HttpWrapper;
import com.privirix.qcsdk.util.QCSdkToolkit;
import com.privirix.qcsdk.util.SQLiteHelper;

import java.util.HashMap;
import java.util.concurrent.TimeoutException;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskRefreshToken extends QCTask {
    private static final String TAG = "TaskRefreshToken";

    /**
     * desc is mutated in place and then passed on to QueryUserInfo. A null account makes the
     * database update match by login type instead of by account.
     */
    public static class TaskParams {
        public String account = null;
        public QCAccountDesc desc = new QCAccountDesc();
    }

    public TaskRefreshToken() {
        super();
        nextFunc = Func.QueryUserInfo;
    }

    @Override
    void doTask(Object taskParams) {
        super.doTask(taskParams);
        // A parameter of the wrong type is only logged, with no callback.
        if (!(taskParams instanceof TaskParams)) {
            Log.e(TAG, "Run refresh_token_task with unknown parameters");
            return;
        }

        final TaskParams params = (TaskParams)taskParams;
        // Fast path: an unexpired token skips the network and passes a null activity to the next
        // step.
        if (!params.desc.isJwtExpired()) {
            MsgDispatcher.getInstance().doTask(
                    null,
                    Func.QueryUserInfo,
                    params.desc,
                    srcFunc
            );
            return;
        }

        HashMap<String, String> httpHeaders = new HashMap<>();
        httpHeaders.put("Authorization", params.desc.getAuthString());  /* 刷新的 token 放到 HTTP 头里 */

        String devId = DeviceInfo.getInstance().getDevId();
        if (devId != null) {
            httpHeaders.put("X-Device-Id", devId);
        }
        String channelMark = QCSdkToolkit.getChannelMark(CtxUtil.getAppContext());
        if (!TextUtils.isEmpty(channelMark)) {
            httpHeaders.put("X-Channel-Mark", channelMark);
        }
        new HttpWrapper().sendHttpReq(
                new String[] {
                        "https://sdk.gamesdk.example/v3/login/refresh",
                        "https://sdk3.gamesdk.example/v3/login/refresh",
                        "https://sdk4.gamesdk.example/v3/login/refresh"
                },
                httpHeaders,
                null,
                HttpUtil.Method.POST,
                new HttpUtil.Callback() {
                    @Override
                    public void onSuccess(String result) {
                        final Activity activity = getActivity();
                        // Used only for the empty-result toast.
                        final String errHint = activity.getString(R.string.qc_login_failed);
                        if (result == null) {
                            CtxUtil.showToast(errHint);
                            QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultFailed, "{}");
                            return;
                        }
                        try {
                            JSONObject jResult = new JSONObject(result);
                            final int retCode = jResult.getInt("code");
                            if (200 != retCode) {
                                final String message = jResult.getString("message");
                                CtxUtil.showToast(message);
                                // A 403 logs out only when the chain began at SilentLogin, through
                                // the three-argument logout. From any other source, a 403 is a
                                // plain "{}" failure with no logout.
                                if (401 == retCode || (403 == retCode && srcFunc == Func.SilentLogin)) {
                                    if (403 == retCode && srcFunc == Func.SilentLogin) {
                                        QCAccountManager.getInstance().logout(activity, null, 0);
                                    } else {
                                        QCAccountManager.getInstance().logout(activity, null);
                                    }
                                    JSONObject error = new JSONObject();
                                    error.put("code", retCode);
                                    error.put("message", message);
                                    QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultFailed, error.toString());
                                } else {
                                    QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultFailed, "{}");
                                }
                                return;
                            }

                            JSONObject data = jResult.getJSONObject("data");
                            String newJwt = data.getString("access_token");
                            long expireAt = data.getLong("expire_at");
                            // desc is updated before saving, so saveAccessToken reads the new
                            // token and expiry, and QueryUserInfo receives them as well.
                            params.desc.setJwtAndExpire(newJwt, expireAt);
                            Log.i(TAG, "refresh token task: token refreshed");
                            saveAccessToken(params);
                            MsgDispatcher.getInstance().doTask(
                                    activity,
                                    Func.QueryUserInfo,
                                    params.desc,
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
                        if (e instanceof TimeoutException && ++retryCount < 3) {  /* 超时重试 */
                            // A timeout reruns doTask with the same params, which checks expiry
                            // again before sending; the third timeout reports failure.
                            doTask(params);
                        } else {
                            QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultFailed, "{}");
                        }
                    }
                }
        );
    }

    /**
     * Persists the token only for the password, guest, code and quick login types. Any other type
     * is logged and skipped, but doTask still continues to QueryUserInfo.
     */
    private void saveAccessToken(final TaskParams params) {
        int loginType = params.desc.getLoginType();
        if (QCAccountManager.LOGIN_TYPE_PWD == loginType ||
                QCAccountManager.LOGIN_TYPE_GUEST == loginType ||
                QCAccountManager.LOGIN_TYPE_CODE == loginType ||
                QCAccountManager.LOGIN_TYPE_QUICK == loginType) {
            updateAccessToken(
                    params.account,
                    params.desc.getJwt(),
                    params.desc.getJwtExpire(),
                    loginType
            );
        } else {
            Log.w(TAG, "saveAccessToken: unknown login type " + loginType);
        }
    }

    /**
     * Matches by account when one is given; otherwise it updates every row of that login type. If
     * no row matches, nothing is written, because there is no insert here. Unlike the quick-login
     * save, last_login_time is left as it is. An SQLException is printed and swallowed.
     */
    private void updateAccessToken(String account, String jwt, long jwtExpire, int loginType) {
        final Context ctx = CtxUtil.getAppContext();
        SQLiteDatabase db = SQLiteHelper.getInstance(ctx);
        long upTm = System.currentTimeMillis();
        try {
            if (null != account) {
                db.execSQL(
                        "UPDATE qclogin SET access_token=?, token_expire=?, update_time=? WHERE account=?",
                        new Object[]{
                                jwt, Long.valueOf(jwtExpire), Long.valueOf(upTm), account
                        }
                );
            } else {
                db.execSQL(
                        "UPDATE qclogin SET access_token=?, token_expire=?, update_time=? WHERE login_type=?",
                        new Object[]{
                                jwt, Long.valueOf(jwtExpire), Long.valueOf(upTm), Integer.valueOf(loginType)
                        }
                );
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
