/*
 * Implements the SDK's public calls. init is the entry point: it fills the shared contexts, resets
 * and loads the game settings, and sets up the plug-ins once. It then loads stored accounts and
 * asks QCConfigManager for the server config, and only after that answers does the agreement step
 * run on the UI thread. The agreement result enters onActivityResult, which sends the init
 * callback and may start the login. Every result for the game passes through callback, which wraps
 * it in one JSON shape and routes it by type to the latest init's callback.
 */
package com.privirix.qcsdk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.tracker.http.HttpRequestDelegate;
import com.privirix.qcsdk.activity.ChangePasswordActivity;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.RealNameActivity;
import com.privirix.qcsdk.activity.RegisterBindActivity;
import com.privirix.qcsdk.activity.SDKPubConst;
import com.privirix.qcsdk.activity.UserCenterActivity;
import com.privirix.qcsdk.fragment.WelcomeFragmentDialog;
import com.privirix.qcsdk.misc.AsyncCallback;
import com.privirix.qcsdk.misc.QCAccountDesc;
import com.privirix.qcsdk.misc.QCSDKCallback;
import com.privirix.qcsdk.plugin.LiveRoomDelegate;
import com.privirix.qcsdk.plugin.QCLoginDelegate;
import com.privirix.qcsdk.plugin.YiJianLoginDelegate;
import com.privirix.qcsdk.plugin.wechat.WechatDelegate;
import com.privirix.qcsdk.service.HeartBeatDelegate;
import com.privirix.qcsdk.task.MsgDispatcher;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.DeviceInfoCache;
import com.privirix.qcsdk.util.PersistentUtil;
import com.privirix.qcsdk.util.PropertiesUtil;
import com.privirix.qcsdk.util.QCLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The SDK behind the QCPlatform facade: sets the SDK up, runs the agreement step, opens the SDK's
 * screens and hands every result to the game's callback.
 */
public class QCPlatformEx {

    private static final String TAG = "QCPlatformEx";

    private static final String QQ_JOIN_URL = "mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26jump_from%3Dwebapi%26k%3D";

    /**
     * Created eagerly; the fields below are shared by every call.
     */
    private static QCPlatformEx sInstance = new QCPlatformEx();

    public static QCPlatformEx getInstance() {
        return sInstance;
    }

    /**
     * The callback of the latest initSDK or checkPrivacy.
     */
    private QCSDKCallback mCallback = null;
    /**
     * The plug-ins (tracker, one-click login, customer service) are set up by the first init only,
     * so a later checkPrivacy or initSDK adds no second listener.
     */
    private boolean mPluginsReady = false;

    private QCPlatformEx() {
    }

    /**
     * Order: contexts and logging, game settings from gameParams, plug-ins, stored accounts, then
     * the server config; on success the agreement step, whose result arrives in onActivityResult.
     */
    public void init(final Activity activity, final String gameParams, QCSDKCallback callback, final boolean checkOnly) {
        // Comes first because later steps read CtxUtil.getAppContext: the debuggable check, the
        // plug-in setup and loadOldData.
        CtxUtil.init(activity);
        PropertiesUtil.init(activity);
        MsgDispatcher.getInstance().setGameActivity(activity);
        // Logging is only ever switched on here, and only for debuggable builds.
        if (CtxUtil.isDebuggable(CtxUtil.getAppContext())) {
            QCLog.enableLog();
        }
        // Replaces any earlier callback, so results still pending from an earlier init go to this
        // one.
        mCallback = callback;

        // Reset before loading, so values from a previous call do not carry over and keys missing
        // now return to their defaults.
        QCConfigManager.resetGameSettingsInst();
        loadGameSettings(gameParams);

        if (!mPluginsReady) {
            mPluginsReady = true;
            HttpRequestDelegate.getInstance().registerServiceImpls();
            HttpRequestDelegate.getInstance().init(activity.getApplication(), null);
            registerYiJianAdapter();
            YiJianLoginDelegate.getInstance().init(activity);
            QYModule.getInstance().init(CtxUtil.getAppContext(), CtxUtil.getAppMetaDataString("QYAppKey"));
        }
        // Runs on every init, unlike the plug-in setup above.
        QCAccountManager.getInstance().loadOldData(CtxUtil.getAppContext());

        QCConfigManager.getInstance().init(new AsyncCallback<Object>() {
            @Override
            public void execute(Object ret) {
                // QCConfigManager has already shown the toast on failure.
                if (ret == null) {
                    callback(SDKPubConst.FuncInit, SDKPubConst.ResultFailed, "{}");
                    return;
                }
                // The config result may arrive on another thread, but showing a DialogFragment
                // must happen on the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showAgreement(activity, gameParams, checkOnly);
                    }
                });
            }
        });
    }

    public void checkPrivacy(Activity activity, String params, QCSDKCallback callback) {
        // Same steps as initSDK, but once the agreement result arrives onActivityResult stops, so
        // no init callback or login follows.
        init(activity, params, callback, true);
    }

    /**
     * Keys absent from gameParams keep the GameSettings defaults. Each permission takes the hint at
     * its own index, so the two lists stay aligned.
     */
    private void loadGameSettings(String gameParams) {
        QCConfigManager.GameSettings gs = QCConfigManager.getGameSettingsInst();
        // A null or empty string leaves every setting at its default.
        if (TextUtils.isEmpty(gameParams)) {
            return;
        }
        try {
            JSONObject json = new JSONObject(gameParams);
            gs.setGuestMode(json.optInt(SDKPubConst.kGuestMode, gs.getGuestMode()));
            gs.setGuestThreshold(json.optLong(SDKPubConst.kGuestThreshold, gs.getGuestThreshold()));
            gs.setGuestAlertThreshold(json.optLong(SDKPubConst.kGuestAlertThreshold, gs.getGuestAlertThreshold()));
            gs.setLoginAfterInit(json.optBoolean(SDKPubConst.kLoginAfterInit, gs.isLoginAfterInit()));
            // The fallback here is null rather than the current value, so an absent key leaves no
            // game version.
            gs.setGameVersion(json.optString(SDKPubConst.kGameVersion, null));
            gs.setOaidEnabled(json.optBoolean(SDKPubConst.kOaidEnabled, gs.getOaidEnabled()));
            gs.setShowGiftBtn(json.optBoolean(SDKPubConst.kGiftSwitch, gs.isShowGiftBtn()));
            gs.setShowQQBtn(json.optBoolean(SDKPubConst.kQQSwitch, gs.isShowQQBtn()));
            gs.setShowZxBtn(json.optBoolean(SDKPubConst.kZxSwitch, gs.isShowZxBtn()));
            gs.setShowYjBtn(json.optBoolean(SDKPubConst.kYjSwitch, gs.isShowYjBtn()));

            JSONArray permissions = json.optJSONArray(SDKPubConst.kPermissions);
            JSONArray hints = json.optJSONArray(SDKPubConst.kPermissionHint);
            for (int i = 0; permissions != null && i < permissions.length(); i++) {
                // A hint is added only when addPermission returns true. With permissions [A,B,C]
                // and hints [a,b,c], if B is rejected the stored pairs are A-a and C-c.
                if (gs.addPermission(permissions.getString(i))) {
                    // A missing hints array, or one shorter than the permissions, gives "".
                    gs.addPermissionHint(hints != null ? hints.optString(i, "") : "");
                }
            }
            JSONArray required = json.optJSONArray(SDKPubConst.kRequiredPermissions);
            for (int i = 0; required != null && i < required.length(); i++) {
                gs.addRequiredPermission(required.getString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the one-click login adapter by class name, as HttpRequestDelegate does with its
     * adapters; a build without it only logs.
     */
    private void registerYiJianAdapter() {
        String className = "com.privirix.qcsdk.plugin.jiyan.JiYanDelegate";
        try {
            // Looked up by name, so builds that leave the adapter out still run.
            Class<?> maybeClass = Class.forName(className);
            // getInstance is static, hence the null target.
            Object instance = maybeClass.getMethod("getInstance").invoke(null);
            if (instance != null) {
                maybeClass.getMethod("register").invoke(instance);
            }
        } catch (ClassNotFoundException exception) {
            QCLog.w(TAG, className + " not found");
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Shows WelcomeFragmentDialog unless all three stored agreed versions are at least the server's;
     * then the agreement counts as given and its result is handed on at once.
     */
    private void showAgreement(Activity activity, String params, boolean checkOnly) {
        if (isAgreementCurrent()) {
            // Built with the extras the dialog's own result would carry, so both paths end in
            // onActivityResult.
            Intent data = new Intent();
            data.putExtra("params", params);
            data.putExtra("isInit", true);
            data.putExtra("mCheckOnly", checkOnly);
            data.putExtra("welcome_agree_privacy", true);
            // Runs before the privacy callback below, so the init callback and any login start
            // come first.
            onActivityResult(activity, SDKPubConst.RC_WelcomePrivacy, Activity.RESULT_OK, data);
            callback(SDKPubConst.FuncPrivacy, SDKPubConst.ResultSuccess, "{}");
            return;
        }
        Bundle args = new Bundle();
        args.putString("params", params);
        args.putBoolean("isInit", true);
        args.putBoolean("checkOnly", checkOnly);
        WelcomeFragmentDialog dialog = WelcomeFragmentDialog.newInstance();
        dialog.setArguments(args);
        // The tag is the name under which the dialog can be found in the FragmentManager.
        dialog.show(activity.getFragmentManager(), "WelcomeFragmentDialog");
    }

    private boolean isAgreementCurrent() {
        // The agreed versions are stored as strings; if any one is missing or empty, the agreement
        // is not current.
        String svc = PersistentUtil.getInstance().getPersistentValue("welcome_agree_svc_protocol");
        String privacy = PersistentUtil.getInstance().getPersistentValue("welcome_agree_privacy");
        String children = PersistentUtil.getInstance().getPersistentValue("welcome_agree_children_privacy");
        if (TextUtils.isEmpty(svc) || TextUtils.isEmpty(privacy) || TextUtils.isEmpty(children)) {
            return false;
        }
        QCConfigManager.ServerConfigs configs = QCConfigManager.getInstance().getServerConfigs();
        // With stored versions 3, 2, 1 and server versions 3, 3, 1, privacy 2 is below 3, so the
        // dialog is shown.
        return Integer.parseInt(svc) >= configs.getSvcProtocolVer()
                && Integer.parseInt(privacy) >= configs.getPrivacyProtocolVer()
                && Integer.parseInt(children) >= configs.getChildrenVersion();
    }

    /**
     * The agreement's result. With checkOnly nothing follows (the agreement callback 25 is sent by
     * whoever finished it); otherwise the OAID, the init callback and, by default, the login.
     */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Other request codes, a result other than RESULT_OK, or missing data end here with no
        // callback.
        if (requestCode != SDKPubConst.RC_WelcomePrivacy || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        if (data.getBooleanExtra("mCheckOnly", false)) {
            return;
        }
        // The order is OAID read, then the init callback, then the optional login.
        tryGetOAID(activity);
        callback(SDKPubConst.FuncInit, SDKPubConst.ResultSuccess, "{}");
        if (QCConfigManager.getGameSettingsInst().isLoginAfterInit()) {
            // login does not use params.
            login(activity, data.getStringExtra("params"));
        }
    }

    /**
     * Reads the OAID when the game enables it; the value travels later in the request headers.
     * activity may be null.
     */
    public void tryGetOAID(Activity activity) {
        if (QCConfigManager.getGameSettingsInst().getOaidEnabled()) {
            // The value is only logged here.
            QCLog.d(TAG, "tryGetOAID: " + DeviceInfoCache.getInstance().getOaid());
        }
    }

    /**
     * Sends {"request":type,"result":code,"message":json} to the game. json is sent as JSON when it
     * is a JSON object or array, else as a string; null becomes {}. Types without a method on
     * QCSDKCallback are only logged.
     */
    public void callback(int type, int code, String json) {
        JSONObject result = new JSONObject();
        try {
            // A null json is sent as an empty object.
            Object message = new JSONObject();
            if (json != null) {
                try {
                    // "{\"a\":1}" stays a nested object, while "42" yields an Integer and is
                    // replaced by the string "42".
                    message = new JSONTokener(json).nextValue();
                    if (!(message instanceof JSONObject) && !(message instanceof JSONArray)) {
                        message = json;
                    }
                } catch (JSONException e) {
                    // Text that is not valid JSON is sent unchanged as a string.
                    message = json;
                }
            }
            result.put(SDKPubConst.kRequest, type);
            result.put(SDKPubConst.kResult, code);
            result.put(SDKPubConst.kMessage, message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // request and result hold the int type and code as given; message holds the value chosen
        // above.
        String msg = result.toString();
        QCLog.d(TAG, "callback: " + msg);
        // With no callback set, as before any init, the result is only logged.
        if (mCallback == null) {
            return;
        }
        switch (type) {
            case SDKPubConst.FuncLogin:
                mCallback.loginCallback(msg);
                break;
            case SDKPubConst.FuncLogout:
                mCallback.logoutCallback(msg);
                break;
            case SDKPubConst.FuncRealName:
                mCallback.realNameCallback(msg);
                break;
            case SDKPubConst.FuncBindAccount:
                mCallback.bindAccountCallback(msg);
                break;
            default:
                break;
        }
    }

    public void login(Activity activity, String params) {
        // params is not passed on.
        QCAccountManager.getInstance().login(activity);
    }

    public void pay(Activity activity, String params) {
        QCAccountManager.getInstance().checkPayment(activity, params);
    }

    public void bindAccount(Activity activity) {
        // Each of these screens is started with request code 0.
        ActivityUtil.startBaseActivity(activity, new Intent(activity, RegisterBindActivity.class), 0);
    }

    public void changePassword(Activity activity) {
        ActivityUtil.startBaseActivity(activity, new Intent(activity, ChangePasswordActivity.class), 0);
    }

    public void realNameAuth(Activity activity) {
        ActivityUtil.startBaseActivity(activity, new Intent(activity, RealNameActivity.class), 0);
    }

    public void showUserCenter(Activity activity) {
        ActivityUtil.startBaseActivity(activity, new Intent(activity, UserCenterActivity.class), 0);
    }

    public void openServiceChat(Activity activity) {
        QYModule.getInstance().openServiceChat(activity, activity.getString(R.string.qc_user_center_service), null, null);
    }

    public int getServiceMsgUnreadCount() {
        return QYModule.getInstance().getUnreadCount();
    }

    /**
     * Opens QQ's join page for the game's group; a failed key fetch has already been toasted.
     */
    public void joinQQGroup(final Activity activity) {
        QCConfigManager.getInstance().fetchQQGroupKey(new AsyncCallback<String>() {
            @Override
            public void execute(final String key) {
                // A null or empty key means the fetch failed; nothing is opened.
                if (TextUtils.isEmpty(key)) {
                    return;
                }
                // The key may arrive off the UI thread; the start and the toast both run on it.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The key is appended as-is, with no further encoding.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(QQ_JOIN_URL + key));
                        try {
                            activity.startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            CtxUtil.showToast("未安装手机QQ或安装的版本不支持");
                        }
                    }
                });
            }
        });
    }

    public void logout(Activity activity) {
        QCAccountManager.getInstance().logout(activity, null);
    }

    public void silentLogout(Activity activity) {
        QCAccountManager.getInstance().silentLogout(activity);
    }

    /**
     * Seconds a guest may still play under the stricter of the game and server limits, never
     * negative; 0 for an account that is not a guest.
     */
    public long getGuestTimeLeft() {
        if (QCAccountDesc.getCurrAcct().getAcctType() != QCAccountManager.ACCT_TYPE_GUEST) {
            return 0;
        }
        // The stricter limit is the smaller one. With game 3600, server 1800 and guest time 2000,
        // the result is max(0, 1800 - 2000) = 0.
        long threshold = Math.min(QCConfigManager.getGameSettingsInst().getGuestThreshold(),
                QCConfigManager.getInstance().getServerConfigs().getGuestThreshold());
        return Math.max(0, threshold - QCLoginDelegate.getGuestTime());
    }

    /**
     * Nothing in the SDK follows the game's resume and pause.
     */
    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    /**
     * The game's Activity is gone: the heartbeat, posted on the main looper, stops with it.
     */
    public void onDestroy(Activity activity) {
        // Stopping here means the heartbeat does not outlive the game's Activity.
        HeartBeatDelegate.getInstance().stopService(activity);
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        QCAccountManager.getInstance().onRequestPermissionsResult(activity, requestCode, permissions, grantResults);
    }

    /**
     * params is the page path inside the mini program (empty opens its home page).
     */
    public void launchMiniProgram(String miniProId, String params) {
        WechatDelegate.getInstance().subscribeMiniProgram(miniProId, params);
    }

    /**
     * subChannelId names the app; the room link uses that app's own scheme.
     */
    public void openLiveRoom(Activity activity, String roomId, String subChannelId) {
        LiveRoomDelegate delegate = LiveRoomDelegate.getInstance();
        // Null is mapped to "" because a switch on a null String throws NullPointerException.
        switch (subChannelId == null ? "" : subChannelId) {
            case "douyin":
                // roomId is appended to each link without encoding.
                delegate.douyinLiveRoom2(activity, "snssdk1128://live?room_id=" + roomId);
                break;
            case "toutiao":
                delegate.toutiaoLiveRoom2(activity, "snssdk141://xigua_live?room_id=" + roomId);
                break;
            case "xigua":
                delegate.xiguaLiveRoom2(activity, "snssdk32://xigua_live?room_id=" + roomId);
                break;
            case "bili":
                delegate.biliLiveRoom(activity, "bilibili://live/" + roomId);
                break;
            default:
                // An unknown or null name is only logged; nothing is opened.
                QCLog.w(TAG, "openLiveRoom: unknown subChannelId " + subChannelId);
                break;
        }
    }
}
