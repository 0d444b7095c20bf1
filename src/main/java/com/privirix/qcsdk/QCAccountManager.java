/*
 * Central account singleton of the SDK. It sends each kind of login (restoring a session, guest,
 * quick, password, code) to a login delegate and reports the result to the game through
 * QCPlatformEx callbacks. Logout stops the heartbeat, resets the current account, closes the
 * activities and writes the persisted "last_login_type" value. login() and silentLogin() read that
 * value on the next start to choose between restoring a session, logging in as a guest, or showing
 * a login screen. The class also keeps an in-memory list of cached password-login accounts that
 * mirrors the delegate's database. It runs payment too: a config request before PayActivity opens,
 * then each channel's result is mapped to an error number.
 */
package com.privirix.qcsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.DeviceInfo;
import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.activity.HomeActivity;
import com.privirix.qcsdk.activity.NormalLoginActivity;
import com.privirix.qcsdk.activity.PayActivity;
import com.privirix.qcsdk.activity.QCAlertDialog;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.RegisterBindActivity;
import com.privirix.qcsdk.activity.SDKPubConst;
import com.privirix.qcsdk.misc.AsyncCallback;
import com.privirix.qcsdk.misc.QCAccountDesc;
import com.privirix.qcsdk.plugin.QCLoginDelegate;
import com.privirix.qcsdk.plugin.YiJianLoginDelegate;
import com.privirix.qcsdk.plugin.alipay.AlipayDelegate;
import com.privirix.qcsdk.plugin.wechat.WechatDelegate;
import com.privirix.qcsdk.service.HeartBeatDelegate;
import com.privirix.qcsdk.task.MsgDispatcher;
import com.privirix.qcsdk.task.QCTask;
import com.privirix.qcsdk.task.TaskBindAccount;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.HttpWrapper;
import com.privirix.qcsdk.util.PersistentUtil;
import com.privirix.qcsdk.util.QCSdkToolkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import net.sqlcipher.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The LOGIN_TYPE_* values are what gets written to, and parsed back from, the persisted
 * "last_login_type" string.
 */
public class QCAccountManager {
    public static final int ACCT_TYPE_NONE   = 0;
    public static final int ACCT_TYPE_NORMAL = 1;
    public static final int ACCT_TYPE_GUEST  = 2;

    /**
     * silentLogin restores only GUEST, PWD, CODE and QUICK. LOGOUT makes login() skip guest
     * auto-login and show a screen, and LAST is written only by loadOldData.
     */
    public static final int LOGIN_TYPE_NONE     = 0;
    public static final int LOGIN_TYPE_PWD      = 1;
    public static final int LOGIN_TYPE_GUEST    = 2;
    public static final int LOGIN_TYPE_CODE     = 3;
    public static final int LOGIN_TYPE_QUICK    = 4;
    public static final int LOGIN_TYPE_LAST    = 5;
    public static final int LOGIN_TYPE_LOGOUT    = 6;

    private static final String TAG = "QCAccountManager";

    /**
     * The most recently cached account is at the end. loadCacheAccountList replaces the whole list
     * after each successful login.
     */
    private List<CacheAccount> mCacheAccountList = new ArrayList<>();
    // Timeouts of the current payment check; the third one ends it as failed.
    private int mPayCheckRetryCount = 0;

    /**
     * Two entries are equal only when both account and password match. So re-caching the same pair
     * replaces the old entry, while the same account with a new password is kept as a second
     * entry.
     */
    public class CacheAccount {
        public String account;
        public String password;

        CacheAccount(String account, String password){
            this.account = account;
            this.password = password;
        }

        @Override
        public boolean equals(Object o) {
            if(o == null)
                return false;
            if(this == o)
                return true;
            if(o instanceof CacheAccount){
                CacheAccount cacheAccount = (CacheAccount)o;
                return account.equals(cacheAccount.account) && password.equals(cacheAccount.password);
            }
            return false;
        }
    }

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static QCAccountManager _instance = new QCAccountManager();

    public static QCAccountManager getInstance() {
        return _instance;
    }

    /**
     * Tries silentLogin first and stops there if it handled the login. Otherwise the stored login
     * type and the guest settings choose among guest login, NormalLoginActivity and HomeActivity.
     */
    void login(Activity activity) {
        if(silentLogin(activity))
            return;

        // Only a stored LOGIN_TYPE_LOGOUT sets this, which blocks the automatic guest login below.
        boolean needStartLogin = false;
        String loginType = PersistentUtil.getInstance().getPersistentValue("last_login_type");
        Log.d(TAG, "login: loginType=" + loginType);
        if(loginType != null){
            try{
                int type = Integer.parseInt(loginType);
                if(type == LOGIN_TYPE_LOGOUT){
                    needStartLogin = true;
                    Log.d(TAG, "login: manualLogout");
                }
            }catch(NumberFormatException e){
                // An unparsable value is reset to NONE so it does not fail again on later starts.
                // For example, a stored "abc" becomes "0", and the guest-mode check below still
                // runs.
                PersistentUtil.getInstance().setPersistentValue( "last_login_type", String.valueOf(LOGIN_TYPE_NONE));
            }
        }

        int guestMode = QCConfigManager.getGameSettingsInst().getGuestMode();
        // All three conditions must hold: the game's guest mode setting is 2, the server config
        // allows guests, and the last stored action was not a manual logout.
        if(guestMode == 2 && QCConfigManager.getInstance().getServerConfigs().getAllowGuest() && !needStartLogin){
            guestLogin(activity);
        }else if(HomeActivity.getItemCount() <= 1){
            Intent intent = new Intent(activity, NormalLoginActivity.class);
            intent.putExtra("serviceEnabled", true);
            ActivityUtil.startBaseActivity(activity, intent, 0);
        }else{
            Intent intent = new Intent(activity, HomeActivity.class);
            ActivityUtil.startBaseActivity(activity, intent, 0);
        }
    }

    /**
     * If the current account is already a guest with an unexpired JWT, success (0) is reported at
     * once with no request. The quick, password and code logins below use the same shortcut for
     * their own type.
     */
    public void guestLogin(Activity activity){
        QCAccountDesc currAcct = QCAccountDesc.getCurrAcct();
        if(currAcct.getLoginType() == QCAccountManager.LOGIN_TYPE_GUEST && !currAcct.isJwtExpired()){
            loginCallback(0, currAcct);
            return;
        }
        QCLoginDelegate.guestLogin(activity);
    }

    public void quickLogin(Activity activity){
        QCAccountDesc currAcct = QCAccountDesc.getCurrAcct();
        if(currAcct.getLoginType() == QCAccountManager.LOGIN_TYPE_QUICK && !currAcct.isJwtExpired()){
            loginCallback(0, currAcct);
            return;
        }
        YiJianLoginDelegate.getInstance().setIsActivityClose();
        YiJianLoginDelegate.getInstance().login(activity);
    }

    public void pwdLogin(Activity activity, String account, String password){
        QCAccountDesc currAcct = QCAccountDesc.getCurrAcct();
        // When the shortcut applies, the account and password arguments are not used; the existing
        // session is reported instead.
        if(currAcct.getLoginType() == QCAccountManager.LOGIN_TYPE_PWD && !currAcct.isJwtExpired()){
            loginCallback(0, currAcct);
            return;
        }
        QCLoginDelegate.pwdLogin(activity, account, password);
    }

    /**
     * LoginActivity's password login: cb gets {"code":0} once the request is handed on, or null
     * when the input fails the account/password patterns, so the screen stays open. The login runs
     * on the game's Activity, because the screen closes on {"code":0}.
     */
    public void accountLogin(String account, String password, AsyncCallback<JSONObject> cb){
        // checkAccountInput has already shown the matching toast, so null is enough to signal the
        // rejection here.
        if(!checkAccountInput(account, password)){
            cb.execute(null);
            return;
        }
        // Only the account is trimmed. The password is passed exactly as typed, so leading or
        // trailing spaces are part of it.
        pwdLogin(MsgDispatcher.getInstance().getGameActivity(), account.trim(), password);
        cb.execute(handedOn());
    }

    /**
     * LoginActivity's bind of the current guest to an existing account, answered as accountLogin.
     */
    public void bindAccount(String account, String password, AsyncCallback<JSONObject> cb){
        if(!checkAccountInput(account, password)){
            cb.execute(null);
            return;
        }
        TaskBindAccount.TaskParams taskParams = new TaskBindAccount.TaskParams();
        taskParams.account = account.trim();
        taskParams.password = password;
        // The bind task is run for GuestBind, with the current account's source function as its
        // origin, or GuestBind itself when that is None.
        QCTask.Func srcFunc = QCAccountDesc.getCurrAcct().getSrcFunc();
        MsgDispatcher.getInstance().doTask(MsgDispatcher.getInstance().getGameActivity(), QCTask.Func.GuestBind,
                taskParams, srcFunc != QCTask.Func.None ? srcFunc : QCTask.Func.GuestBind);
        cb.execute(handedOn());
    }

    /**
     * After trimming, the account passes if it matches either the account pattern or the phone
     * pattern; null is checked as an empty string. The password is not trimmed, and null fails.
     * Only the first check that fails shows a toast.
     */
    private boolean checkAccountInput(String account, String password){
        String acct = account == null ? "" : account.trim();
        if(!Pattern.matches(SdkConst.REGEX_ACCOUNT, acct) && !Pattern.matches(SdkConst.REGEX_PHONE, acct)){
            CtxUtil.showToast(R.string.qc_err_hint_acct_format_illegal);
            return false;
        }
        if(password == null || !Pattern.matches(SdkConst.REGEX_PASSWORD, password)){
            CtxUtil.showToast(R.string.qc_err_hint_pwd_format_illegal);
            return false;
        }
        return true;
    }

    /**
     * Builds the {"code":0} reply. If the JSONException path is ever taken, null goes back
     * instead, which the caller reads like rejected input.
     */
    private JSONObject handedOn(){
        try {
            return new JSONObject().put("code", 0);
        } catch (JSONException e) {
            return null;
        }
    }

    public void codeLogin(Activity activity, String mobile, String code){
        QCAccountDesc currAcct = QCAccountDesc.getCurrAcct();
        if(currAcct.getLoginType() == QCAccountManager.LOGIN_TYPE_CODE && !currAcct.isJwtExpired()){
            loginCallback(0, currAcct);
            return;
        }
        QCLoginDelegate.codeLogin(activity, mobile, code);
    }

    /**
     * Returns true when the login has been handled. That happens when an in-memory account of any
     * non-NONE type exists, with no JWT expiry check, or when the delegate's silent login accepts
     * the stored type. It returns false when nothing is stored, the value cannot be parsed (it is
     * reset to NONE), or the type is NONE, LAST or LOGOUT.
     */
    private boolean silentLogin(Activity activity){
        if(QCAccountDesc.getCurrAcct().getLoginType()!= LOGIN_TYPE_NONE){
            Log.d(TAG, "silentLogin: getLoginType =" + QCAccountDesc.getCurrAcct().getLoginType() );
            loginCallback(0, QCAccountDesc.getCurrAcct());
            return true;
        }

        String loginType = PersistentUtil.getInstance().getPersistentValue("last_login_type");
        Log.d(TAG, "silentLogin: loginType=" + loginType);
        if(loginType == null)
            return false;

        int type;
        try {
            type = Integer.parseInt(loginType);
        } catch ( NumberFormatException e) {
            e.printStackTrace();
            PersistentUtil.getInstance().setPersistentValue( "last_login_type", String.valueOf(LOGIN_TYPE_NONE));
            return false;
        }

        if(type != LOGIN_TYPE_GUEST
                && type != LOGIN_TYPE_PWD
                && type != LOGIN_TYPE_CODE
                && type != LOGIN_TYPE_QUICK){
            return false;
        }

        return QCLoginDelegate.silentLogin(activity, type);
    }

    /**
     * With a null account, resultCode is passed on with "{}". On success, the cached account list
     * is reloaded and the heartbeat started before the game is told. If toJson yields null,
     * ResultFailed is reported even when resultCode was 0.
     */
    public void loginCallback(int resultCode, QCAccountDesc acctDesc){

        if(acctDesc == null){
            QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, resultCode, "{}");
            return;
        }

        if (resultCode == 0) {
            // Reloading here keeps the cached-account list in step with the delegate's database
            // after every successful login.
            loadCacheAccountList(CtxUtil.getAppContext());
            // Starts the heartbeat service.
            HeartBeatDelegate.getInstance().startService(CtxUtil.getAppContext());    //启动心跳服务
        }
        JSONObject jsonObj = acctDesc.toJson();
        if(jsonObj != null)
            QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, resultCode, jsonObj.toString());
        else
            QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultFailed, "{}");
    }

    /**
     * Same as the two-argument logout, except the caller's loginType is stored instead of LOGOUT.
     * For example, passing LOGIN_TYPE_GUEST stores "2", so the next silentLogin asks the delegate
     * to restore a guest session.
     */
    public void logout(Activity activity, final AsyncCallback<JSONObject> cb, int loginType) {
        // The module logout and heartbeat stop run at once, before the server answers the logout
        // request.
        QYModule.getInstance().logout();
        HeartBeatDelegate.getInstance().stopService(activity);
        QCLoginDelegate.logout(QCAccountDesc.getCurrAcct(), new AsyncCallback<Integer>() {
            @Override
            public void execute(Integer errno) {
                // cb gets an empty object when errno is 0 and null otherwise. The local cleanup
                // below runs whatever errno is, so the session is reset even when the server
                // logout failed.
                if (cb != null)
                    cb.execute(errno == 0 ? new JSONObject() : null);

                // The reset runs after cb, so cb can still read the old account through
                // getCurrAcct.
                QCAccountDesc.getCurrAcct().reset();

                ActivityUtil.finishAllActivities();
                removeGuestNotification(activity);
                // Records the most recent login method.
                PersistentUtil.getInstance().setPersistentValue("last_login_type", String.valueOf(loginType));//记录最近登录方式
                // The server's errno is passed through as the logout result code.
                QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogout, errno, "{}");
            }
        });
    }

    /**
     * Stores LOGIN_TYPE_LOGOUT. On the next login(), silentLogin then returns false and the guest
     * auto-login is skipped, so a login screen is shown.
     */
    public void logout(Activity activity, final AsyncCallback<JSONObject> cb) {
        QYModule.getInstance().logout();
        HeartBeatDelegate.getInstance().stopService(activity);
        QCLoginDelegate.logout(QCAccountDesc.getCurrAcct(), new AsyncCallback<Integer>() {
            @Override
            public void execute(Integer errno) {
                if (cb != null){
                    cb.execute(errno == 0 ? new JSONObject() : null);
                }

                QCAccountDesc.getCurrAcct().reset();

                ActivityUtil.finishAllActivities();
                removeGuestNotification(activity);

                PersistentUtil.getInstance().setPersistentValue("last_login_type", String.valueOf(LOGIN_TYPE_LOGOUT));//记录最近登录方式

                QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogout, errno, "{}");
            }
        });
    }

    /**
     * Makes no server call and leaves last_login_type unchanged, so the previously stored type can
     * still be restored silently. It always reports ResultSuccess.
     */
    public void silentLogout(Activity activity) {
        QYModule.getInstance().logout();
        HeartBeatDelegate.getInstance().stopService(activity);

        QCAccountDesc.getCurrAcct().reset();

        ActivityUtil.finishAllActivities();
        removeGuestNotification(activity);

        QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogout, SDKPubConst.ResultSuccess, "{}");
    }

    /**
     * Unlike logout, this stops no heartbeat, closes no activities and sends no callback. It only
     * logs out the module, resets the account and stores the given type.
     */
    public void clearLogin(int loginType) {
        QYModule.getInstance().logout();
        QCAccountDesc.getCurrAcct().reset();
        PersistentUtil.getInstance().setPersistentValue("last_login_type", String.valueOf(loginType));
    }

    /**
     * Called when the login is to be cleared. Stores LOGOUT, with the same effect on the next
     * login() as the two-argument logout.
     */
    public void clearLogin() {//清除login时调用这个
        QYModule.getInstance().logout();
        QCAccountDesc.getCurrAcct().reset();
        PersistentUtil.getInstance().setPersistentValue("last_login_type", String.valueOf(LOGIN_TYPE_LOGOUT));
    }

    /**
     * Posts {"mobile","channel"} with the device-id and channel-mark headers when they are
     * available. The callback receives the response's data object on code 200, and null on any
     * failure.
     */
    public void requestSecurityCode(String mobile, String channel, final AsyncCallback<JSONObject> callback){
        final String reqBody;
        try {
            JSONObject json = new JSONObject();
            json.put("mobile", mobile);
            json.put("channel", channel);
            reqBody = json.toString();
        } catch (JSONException e) {
            // The callback still runs, with null, so the caller is not left waiting.
            e.printStackTrace();
            if(callback != null)
                callback.execute(null);
            return;
        }

        HashMap<String, String> headers = new HashMap<>();
        String devId = DeviceInfo.getInstance().getDevId();
        if(devId != null)
            headers.put("X-Device-Id", devId);
        String channelMark = QCSdkToolkit.getChannelMark(CtxUtil.getAppContext());
        if(!TextUtils.isEmpty(channelMark))
            headers.put("X-Channel-Mark", channelMark);

        HttpWrapper httpWrapper = new HttpWrapper();
        httpWrapper.sendHttpReq(new String[]{"https://sdk.vendor-a.example/v3/send/sms",
                                            "https://sdk.vendor-b.example/v3/send/sms",
                                            "https://sdk.vendor-c.example/v3/send/sms"},
                headers, reqBody, HttpUtil.Method.POST, new HttpUtil.Callback(){
            @Override
            public void onSuccess(String response) {
                if(callback != null)
                    callback.execute(processRespMsg(response, R.string.qc_sms_failed));
            }

            @Override
            public void onError(int code, String msg, Exception e) {
                QCSdkToolkit.printHttpError(TAG, code, msg, e);
                // Network errors show the SMS failure message and also hand null to the callback.
                QCSdkToolkit.showMessage(CtxUtil.getLocalizedString(R.string.qc_sms_failed));
                if(callback != null)
                    callback.execute(null);
            }
        });
    }

    /**
     * A null response toasts errorMsg unless it is 0, and returns null. A parsed code other than
     * 200 toasts the server's message and returns null, and a 401 also logs the platform out. For
     * example, {"code":401,"message":"m"} toasts "m", logs out and returns null. Malformed JSON
     * returns null with no toast. Code 200 returns "data", which is null if that field is absent.
     */
    private JSONObject processRespMsg(String response, int errorMsg){
        if(response == null){
            if(errorMsg != 0)
                CtxUtil.showToast(errorMsg);
            return null;
        }

        try {
            JSONObject json = new JSONObject(response);
            int code = json.getInt("code");
            if(200 != code){
                CtxUtil.showToast(json.getString("message"));
                if(401 == code)
                    QCPlatform.getInstance().logout();
                return null;
            }
            return json.optJSONObject("data");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends a GET to the pay-config endpoints with the auth and device headers. Code 200 opens
     * PayActivity with the three channel hints. Any other code shows a dialog whose button reports
     * the purchase as failed, and timeouts restart the check.
     */
    public void checkPayment(final Activity activity, final String params) {
        final QCAccountDesc currAcct = QCAccountDesc.getCurrAcct();

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", currAcct.getAuthString());
        String devId = DeviceInfo.getInstance().getDevId();
        if(devId != null)
            headers.put("X-Device-Id", devId);
        String channelMark = QCSdkToolkit.getChannelMark(CtxUtil.getAppContext());
        if(!TextUtils.isEmpty(channelMark))
            headers.put("X-Channel-Mark", channelMark);

        // The array is rebuilt on each call, so a retry appends the price query to fresh URLs
        // instead of stacking it.
        final String[] urls = {"https://sdk.vendor-a.example/v3/pay/config",
                                        "https://sdk.vendor-b.example/v3/pay/config",
                                        "https://sdk.vendor-c.example/v3/pay/config"};

        int priceFen;
        try {
            JSONObject urlObj = new JSONObject(params);
            double price = Double.parseDouble(urlObj.getString("price"));
            // Converts the price from yuan to fen by multiplying by 100 and rounding to the
            // nearest fen, so "6.00" becomes 600 and "19.99" becomes 1999. The result is appended
            // as the price query parameter.
            priceFen = (int)Math.round(price * 100);
            for(int i = 0; i < urls.length; ++i){
                urls[i] += "?price=" + priceFen;
            }
        } catch (JSONException e) {
            // Params without a "price" field stop the check here without reporting anything to the
            // game.
            e.printStackTrace();
            return;
        }


        HttpWrapper httpEngine = new HttpWrapper();
        httpEngine.sendHttpReq(urls, headers, null, HttpUtil.Method.GET, new HttpUtil.Callback(){
            @Override
            public void onSuccess(String response) {
                // Any response ends the timeout streak, so a later check starts counting from
                // zero.
                mPayCheckRetryCount = 0;
                String preOrderErrTip = activity.getString(R.string.qc_errcode_preorder_fail3);
                if (response == null) {
                    CtxUtil.showToast(preOrderErrTip);
                    // A null body is reported at once as result -2 and is not retried.
                    QCPlatformEx.getInstance().callback(2, -2, "{}");
                    return;
                }

                try {
                    JSONObject rspJson = new JSONObject(response);
                    int code = rspJson.getInt("code");
                    if(200 == code){
                        Log.i(TAG, "onSuccess: " + response);

                        // If data or any of the alipay, wechat and pcredit hints is missing, a
                        // JSONException is thrown. It is caught below, so no screen opens and
                        // nothing is reported.
                        JSONObject data = rspJson.getJSONObject("data");

                        Intent intent = new Intent();
                        intent.setClass(activity, PayActivity.class);
                        intent.putExtra("params", params);
                        intent.putExtra("alipayHint", data.getString("alipay"));
                        intent.putExtra("wechatHint", data.getString("wechat"));
                        intent.putExtra("pcreditHint", data.getString("pcredit"));
                        ActivityUtil.startBaseActivity(activity, intent, 0);
                    }else{
                        // The title and button fall back to localized defaults, but "message" is
                        // required; without it no dialog is shown.
                        final String title = rspJson.optString("title", CtxUtil.getLocalizedString(R.string.qc_title_purchase));
                        final String btn = rspJson.optString("button", CtxUtil.getLocalizedString(R.string.qc_btn_confirm));
                        final String msg = rspJson.getString("message");
                        // Posted to the UI thread so the dialog is created there, whichever thread
                        // delivers the HTTP callback.
                        CtxUtil.runOnUIThread(new Runnable(){
                            @Override
                            public void run() {
                                QCAlertDialog.create(activity, title, msg).setPositiveBtn(btn, new Runnable(){
                                    @Override
                                    public void run() {
                                        // Failure is reported only when the user presses the
                                        // button.
                                        onPayCheckFailed(params);
                                    }
                                }).show();
                            }
                        });

                    }
                } catch(JSONException e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int code, String msg, Exception e) {
                QCSdkToolkit.printHttpError(TAG, code, msg, e);
                if(e instanceof TimeoutException && ++mPayCheckRetryCount < 3){
                    // A timeout restarts the whole check with the same params and rebuilds the
                    // headers and URLs, up to three attempts.
                    checkPayment(activity, params);
                }else{
                    // A non-timeout error, or the third timeout, clears the counter and ends the
                    // check. With the pre-increment, timeout counts 1 and 2 retry and count 3
                    // stops.
                    mPayCheckRetryCount = 0;
                    // The toast shows the raw HTTP code and message.
                    final String errMsg = "Http code " + code + " msg " + msg;
                    activity.runOnUiThread(new Runnable(){
                        @Override
                        public void run() {
                            Toast.makeText(activity, errMsg, Toast.LENGTH_LONG).show();
                            onPayCheckFailed(params);
                        }
                    });
                }
            }
        });
    }

    /**
     * Reports status "0" with an empty channel, the request's extra (default "") and its
     * productId, as result -2. This matches pay(), where status "0" also maps to -2. If productId
     * is missing, nothing is reported.
     */
    private void onPayCheckFailed(String params){
        try {
            JSONObject request = new JSONObject(params);
            JSONObject rspJson = new JSONObject();

            rspJson.put("status", "0");
            rspJson.put("channel", "");
            rspJson.put("extra", request.optString("extra", ""));
            rspJson.put("productId", request.getString("productId"));
            QCPlatformEx.getInstance().callback(4, -2, rspJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Dispatches on the channel string. Any channel other than "alipay" or "wechat" does nothing
     * and sends no callback.
     */
    public void pay(String channel, final JSONObject params) {
        switch (channel) {
            case "alipay":
                AlipayDelegate.getInstance().pay(params, new AsyncCallback<String>() {
                    @Override
                    public void execute(String resp) {
                        try {
                            JSONObject rspJson = new JSONObject(resp);
                            rspJson.put("channel", "alipay");
                            // A missing productId or gameOrderId throws here, and the catch below
                            // then skips the purchase callback.
                            rspJson.put("productId", params.getString("productId"));
                            rspJson.put("gameOrderId", params.getString("gameOrderId"));
                            rspJson.put("extra", params.optString("extra", ""));
                            // Status "1" gives errno 0, "2" gives -1 and "0" gives -2. Any other
                            // status leaves errno at 0; for example, "3" is reported as 0.
                            String status = rspJson.getString("status");
                            int errno = 0;
                            if(!status.equals("1")){
                                if(status.equals("2"))
                                    errno = -1;
                                else if(status.equals("0"))
                                    errno = -2;
                            }

                            QCPlatformEx.getInstance().callback(SDKPubConst.FuncPurchase, errno, rspJson.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;
            case "wechat":
                WechatDelegate.getInstance().pay(params, new AsyncCallback<String>() {
                    @Override
                    public void execute(String resp) {
                        try {
                            JSONObject rspJson = new JSONObject(resp);
                            // The result is labelled "wxpay" even though the channel argument was
                            // "wechat".
                            rspJson.put("channel", "wxpay");
                            rspJson.put("productId", params.getString("productId"));
                            rspJson.put("gameOrderId", params.getString("gameOrderId"));
                            rspJson.put("extra", params.optString("extra", ""));
                            String status = rspJson.getString("status");
                            // "status=1 支付成功  status=2 支付失败  status=0 退出支付"
                            // errno=0 无错误 errno=-1 支付失败 errno=-2 支付取消
                            int errno = 0;
                            if(!status.equals("1")){
                                if(status.equals("2"))
                                    errno = -1;
                                else if(status.equals("0"))
                                    errno = -2;
                            }

                            QCPlatformEx.getInstance().callback(SDKPubConst.FuncPurchase, errno, rspJson.toString());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    public void manualService() {
        // Opens the fixed customer-service page over the current top activity.
        QCSdkToolkit.openUrl(ActivityUtil.getCurrActivity(), "https://sdk.vendor-a.example/customer");
    }

    public void clearCachedNormalAccount(){
        QCLoginDelegate.clearNormal();
    }

    public void clearCachedGuestAccount(){
        QCLoginDelegate.clearGuest();
    }

    /**
     * Saving with an empty list makes saveCachedLoginAccountList delete every stored
     * password-login account.
     */
    public void clearCachedLoginAccountList(){
        mCacheAccountList.clear();
        saveCachedLoginAccountList();
    }

    public int getCacheAccountListSize(){
        return mCacheAccountList.size();
    }

    public CacheAccount getCacheAccount(int pos){
        // An out-of-range pos throws IndexOutOfBoundsException.
        return mCacheAccountList.get(pos);
    }

    /**
     * Removes any equal entry and appends the new one, so a re-cached pair moves to the end.
     * Storage is not touched here.
     */
    public void cacheLoginAccount(String account, String password){
        CacheAccount acct = new CacheAccount(account, password);
        mCacheAccountList.remove(acct);
        mCacheAccountList.add(acct);
    }

    /**
     * Removes the first entry with that account name from both the list and the delegate's
     * storage, then stops. A name that is not in the list changes nothing.
     */
    public void removeCachedLoginAccount(String userName) {
        for(int i = 0; i < mCacheAccountList.size(); ++i){
            CacheAccount acct = mCacheAccountList.get(i);
            if(acct.account.equals(userName)){
                mCacheAccountList.remove(i);
                QCLoginDelegate.removeNormal(CtxUtil.getAppContext(), userName);
                break;
            }
        }
    }

    public void removeCachedLoginAccount(int pos) {
        // List.remove(int) throws for an out-of-range pos. Storage is updated only for the entry
        // actually removed.
        CacheAccount acct = mCacheAccountList.remove(pos);
        if(acct != null){
            QCLoginDelegate.removeNormal(CtxUtil.getAppContext(), acct.account);
        }
    }

    /**
     * First drops any entry with an empty account name. It then deletes from storage every stored
     * account that the list no longer holds; for example, stored {a,b,c} against list {a,c}
     * deletes b. It never adds rows to storage.
     */
    public void saveCachedLoginAccountList() {
        removeCachedLoginAccount("");
        // Stored password-login accounts that the list no longer holds are forgotten.
        List<String> dropped = new ArrayList<>();
        Cursor cursor = QCLoginDelegate.loadCacheAccounts(CtxUtil.getAppContext());
        while (cursor.moveToNext()) {
            dropped.add(cursor.getString(cursor.getColumnIndexOrThrow("account")));
        }
        cursor.close();
        for (CacheAccount acct : mCacheAccountList) {
            dropped.remove(acct.account);
        }
        for (String userName : dropped) {
            QCLoginDelegate.removeNormal(CtxUtil.getAppContext(), userName);
        }
    }

    void loadCacheAccountList(Context context){
        // The list is replaced before reading, so a null cursor or an empty result leaves it empty
        // rather than stale.
        mCacheAccountList = new ArrayList<>();
        Cursor cursor = QCLoginDelegate.loadCacheAccounts(context);
        if(cursor == null)
            return;
        if(!cursor.moveToFirst()){
            cursor.close();
            return;
        }

        do{
            String userName = cursor.getString(cursor.getColumnIndexOrThrow("account"));
            String password = cursor.getString(cursor.getColumnIndexOrThrow("password"));

            mCacheAccountList.add(new CacheAccount(userName, password));
        }while(cursor.moveToNext());
        cursor.close();

    }

    /**
     * Posts to the UI thread a notification whose text includes the remaining guest time divided
     * by 60. Tapping it opens RegisterBindActivity.
     */
    public void guestNotification(final Activity activity){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String title = activity.getString(R.string.qc_title_guest_hint);
                String desc = String.format(Locale.getDefault(), activity.getString(R.string.qc_desc_guest_time_notification), QCPlatformEx.getInstance().getGuestTimeLeft()/60);
                Intent intent = new Intent(activity, RegisterBindActivity.class);
                ActivityUtil.sendNotification(activity, "com.privirix.qcsdk.guest.alert", "游客提醒", title, desc, intent, SDKPubConst.RC_GuestNotification, SDKPubConst.ID_GuestNotification);
            }
        });
    }

    public void removeGuestNotification(Activity activity){
        // Uses the same notification id as guestNotification. Every logout path calls this, so the
        // reminder does not outlive the session.
        ActivityUtil.removeNotification(activity, SDKPubConst.ID_GuestNotification);
    }

    /**
     * When both legacy keys exist, LAST is stored. silentLogin does not restore LAST and it is not
     * the LOGOUT marker, so login() treats it like having no stored type. QCLoginDelegate then
     * handles the old data.
     */
    public void loadOldData(Context context) {
        String oldUserName = PersistentUtil.getInstance().getPersistentValue("last_account");
        String oldPassword = PersistentUtil.getInstance().getPersistentValue("last_password");

        if (oldUserName != null && oldPassword != null) {
            PersistentUtil.getInstance().setPersistentValue("last_login_type", String.valueOf(LOGIN_TYPE_LAST));
        }

        QCLoginDelegate.loadOldData(context);
    }

    /**
     * The two request codes are checked independently. Login-permission results go to
     * YiJianLoginDelegate, guest-storage results go to QCLoginDelegate, and any other code is
     * ignored.
     */
    void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults){
        if(SDKPubConst.RC_LoginPermission == requestCode)
            YiJianLoginDelegate.getInstance().onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
        if(SDKPubConst.RC_GuestStorage == requestCode)
            QCLoginDelegate.onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    }
}
