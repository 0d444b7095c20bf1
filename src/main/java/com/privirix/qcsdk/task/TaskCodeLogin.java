/*
 * Logs in with an account and an SMS verification code, stores the returned access token locally,
 * then chains into a RefreshToken task. The request body carries the account, the code and the
 * game id read from the kGameId property; the device id and channel mark go in optional headers.
 * On a 200 reply, saveAccount writes the token and expiry to the qclogin table and the last login
 * type is saved as code login. A RefreshToken task is then dispatched with the same account and
 * token. Every failure path reports a FuncLogin failure through the platform callback, and a 401
 * also clears the stored login.
 */
package com.privirix.qcsdk.task;

import android.text.TextUtils;
import android.util.Log;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.DeviceInfo;
import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.QCAccountManager;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.SDKPubConst;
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

/**
 * 验证码登录
 */

public class TaskCodeLogin extends QCTask {
    private static final String TAG = "TaskCodeLogin";

    /**
     * code is sent as a JSON number; account is also the key used to find the local qclogin row.
     */
    public static class TaskParams {
        public String account;
        public int code;
    }

    /**
     * Sets RefreshToken as the next step, matching the task dispatched after a successful login.
     */
    public TaskCodeLogin() {
        nextFunc = Func.RefreshToken;
    }

    @Override
    void doTask(Object params) {
        super.doTask(params);
        if (!(params instanceof TaskParams)) {
            Log.e(TAG, "Run code_login_task with unknown parameters");
            return;
        }

        final TaskParams taskParams = (TaskParams) params;

        String body;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("account", taskParams.account);
            jsonObject.put("code", taskParams.code);
            // A missing or non-numeric kGameId throws NumberFormatException, which the broad catch
            // below turns into a FuncLogin failure.
            jsonObject.put("game_id", Integer.parseInt(PropertiesUtil.getPropertyValue("kGameId")));
            body = jsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
            QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultFailed, "{}");
            return;
        }

        // The map stays null when there is neither a device id nor a channel mark, so the request
        // is then sent with null headers.
        HashMap<String, String> headerMap = null;
        String deviceId = DeviceInfo.getInstance().getDevId();
        if (deviceId != null) {
            headerMap = new HashMap<>();
            headerMap.put("X-Device-Id", deviceId);
        }

        String channelMark = QCSdkToolkit.getChannelMark(CtxUtil.getAppContext());
        if (!TextUtils.isEmpty(channelMark)) {
            if (headerMap == null) {
                headerMap = new HashMap<>();
            }
            headerMap.put("X-Channel-Mark", channelMark);
        }

        HttpWrapper httpWrapper = new HttpWrapper();
        httpWrapper.sendHttpReq(new String[]{
                        "https://sdk.sdkhost.example/v3/login/sms",
                        "https://sdk.sdkhost3.example/v3/login/sms",
                        "https://sdk.sdkhost4.example/v3/login/sms"},
                headerMap, body, HttpUtil.Method.POST, new HttpUtil.Callback() {
                    @Override
                    public void onSuccess(String response) {

                        // The hint is looked up before the null check, on whichever activity
                        // getActivity() returns.
                        String nullHint = getActivity().getString(R.string.qc_err_hint_code_login_failed);
                        if (response == null) {
                            CtxUtil.showToast(nullHint);
                            QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultFailed, "{}");
                            return;
                        }

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            int code = jsonObject.getInt("code");
                            if (200 != code) {
                                String errorMessage = jsonObject.getString("message");
                                CtxUtil.showToast(errorMessage);

                                // Only a 401 reports the code and message back, e.g.
                                // {"code":401,"message":"..."}, and it clears the stored login
                                // first; other error codes report "{}".
                                if (401 == code) {
                                    QCAccountManager.getInstance().clearLogin();

                                    JSONObject resultJo = new JSONObject();
                                    resultJo.put("code", code);
                                    resultJo.put("message", errorMessage);
                                    QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultFailed,
                                            resultJo.toString());
                                    return;
                                }

                                QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultFailed,
                                        "{}");
                                return;
                            }

                            // expire_at is read with getLong and stored unchanged, in whatever
                            // unit the server sends.
                            jsonObject = jsonObject.getJSONObject("data");
                            String accessToken = jsonObject.getString("access_token");
                            long expireAt = jsonObject.getLong("expire_at");

                            // The local record is written before the refresh step is dispatched,
                            // so the stored token matches the one handed to that step.
                            saveAccount(taskParams.account, accessToken, expireAt);

                            // The login type is saved in its decimal string form.
                            PersistentUtil.getInstance().setPersistentValue("last_login_type",
                                    String.valueOf(QCAccountManager.LOGIN_TYPE_CODE));

                            TaskRefreshToken.TaskParams trt = new TaskRefreshToken.TaskParams();
                            trt.account = taskParams.account;
                            // The refresh task receives the new token, expiry and login type
                            // through its desc object, rather than reading them back from the
                            // database.
                            trt.desc.setJwtAndExpire(accessToken,expireAt);
                            trt.desc.setLoginType(QCAccountManager.LOGIN_TYPE_CODE);
                            // No activity is passed for the refresh step, and srcFunc is forwarded
                            // unchanged.
                            MsgDispatcher.getInstance().doTask(null, Func.RefreshToken, trt, srcFunc);
                            return;
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Reached only after a JSONException, e.g. a 200 reply missing
                        // data.access_token or data.expire_at.
                        QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultFailed, "{}");
                    }

                    @Override
                    public void onError(int errCode, String errMsg, Exception e) {
                        QCSdkToolkit.printHttpError(TAG, errCode, errMsg, e);
                        // Network errors show a generic login-failed toast rather than text from
                        // the server.
                        CtxUtil.showToast(R.string.qc_login_failed);
                        QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultFailed, "{}");
                    }
                });
    }

    /**
     * Inserts or updates the row for the account. A new account gets an INSERT with
     * last_login_time, create_time and update_time all set to the same millisecond timestamp. An
     * existing account gets an UPDATE that refreshes the token, expiry, login type,
     * last_login_time and update_time but leaves create_time unchanged.
     */
    private void saveAccount(String account, String token, long expire) {
        SQLiteDatabase db = SQLiteHelper.getInstance(CtxUtil.getAppContext());
        // Only whether a row exists matters; the id value itself is never read.
        Cursor cursor = db.rawQuery("SELECT id FROM qclogin WHERE account=?", new Object[]{account});

        // get current time in milliseconds
        long gmtTime = System.currentTimeMillis();

        try {
            // No row means this account has not been stored yet.
            if (false == cursor.moveToFirst()) {
                db.execSQL("INSERT INTO qclogin " +
                                "(account, login_type, access_token, token_expire, " +
                                "last_login_time, create_time, update_time) " +
                                "VALUES (?, ?, ?, ?, ?, ?, ?)",
                        new Object[]{account, QCAccountManager.LOGIN_TYPE_CODE,
                                token, expire, gmtTime, gmtTime, gmtTime});

                Log.d(TAG, "insertOrUpdate: insert new account of code login");
            } else {
                db.execSQL("UPDATE qclogin SET " +
                                "access_token=?, token_expire=?, last_login_time=?, update_time=?, login_type=? " +
                                "WHERE account=?",
                        new Object[]{token, expire, gmtTime, gmtTime, QCAccountManager.LOGIN_TYPE_CODE,
                                account});

                Log.d(TAG, "insertOrUpdate: update old account");
            }
        } catch (SQLException e) {
            // A failed write is only logged, so the login still goes on to the refresh step.
            e.printStackTrace();
        }

        // The cursor is closed after the try block, both when the write succeeds and when a
        // SQLException was caught.
        cursor.close();
    }
}
