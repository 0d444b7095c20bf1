/*
 * Fetches the game's remote configuration and a QQ group key over HTTP and holds the results, next
 * to game-side settings that the integrating code fills in locally. init builds a query from the
 * game id and platform, adds device and channel headers when a device id exists, and sends a GET
 * that HttpWrapper is given three mirror URLs for. The callback parses the reply through
 * processRespMsg, copies each field into the instance's ServerConfigs and moves its init state
 * from process to success or failure, retrying the whole request on failure. Both ServerConfigs
 * and GameSettings are reached through static accessors, so every caller shares the same objects.
 */
package com.privirix.qcsdk;

import android.text.TextUtils;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.misc.AsyncCallback;
import com.privirix.qcsdk.util.HttpWrapper;
import com.privirix.qcsdk.util.PropertiesUtil;
import com.privirix.qcsdk.util.QCLog;
import com.privirix.qcsdk.util.QCSdkToolkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class QCConfigManager {
    
    private static final String TAG = "QCConfigManager";
    
    /**
     * Init state values: a fetch moves from None (0) to Process (1) when init starts, then ends at
     * Success (2) or Failed (-1).
     */
    static final int InitStateNone = 0;
    static final int InitStateProcess = 1;
    static final int InitStateFailed = -1;
    static final int InitStateSuccess = 2;
    
    /**
     * Non-static inner class, so each instance is tied to the QCConfigManager that creates it;
     * only init's response handler writes server values into it. Field defaults apply until a
     * fetch succeeds and remain if the fetch fails.
     */
    public class ServerConfigs {
        private int initState = InitStateNone;
        private boolean allowQuickLogin = true;
        private boolean mAllowGuest = false;
        private boolean mForceRealName = true;
        private boolean mForceBindPhone = true;
        private boolean mForceActivation = false;
        private boolean mCustomerService = true;
        /**
         * Starts at 3600 and is replaced only by a positive guest_threshold from the server, so a
         * zero or missing value keeps whatever was there before.
         */
        private long mGuestThreshold = 3600L;
        private boolean is_sim = true;
        private boolean is_qq_group = true;
        /**
         * -1 means no id was supplied; init stores -1 whenever the server omits the key.
         */
        private long mQiyuRobotId = -1;
        private boolean mQiyuRobotFirst = true;
        private long mQiyuStaffId = -1;
        private long mQiyuGroupId = -1;
        private String mWxFollowTip = "";
        private String disable_url = "";
        private int mSvcProtocolVer = 0;
        private int mPrivacyProtocolVer = 0;
        private int children_version = 0;
        private int share_version = 0;

        synchronized void setInitState(int state) {
            initState = state;
        }
        
        synchronized int getInitState() {
            return initState;
        }
        
        synchronized void setAllowQuickLogin(boolean allow) {
            allowQuickLogin = allow;
        }
        
        synchronized boolean getAllowQuickLogin() {
            return allowQuickLogin;
        }
       
        public boolean isSim() {
            return is_sim;
        }
 
        public void setIsSim(boolean isSim) {
            is_sim = isSim;
        }
        
        public boolean isQQGroup() {
            return is_qq_group;
        }
        
        public void setIsQQGroup(boolean isQQGroup) {
            is_qq_group = isQQGroup;
        }
        
        synchronized void setAllowGuest(boolean allowGuest) {
            mAllowGuest = allowGuest;
        }
        
        public synchronized boolean getAllowGuest() {
            return mAllowGuest;
        }
        
        synchronized void setForceRealName(boolean forceRealName) {
            mForceRealName = forceRealName;
        }

        public synchronized boolean getForceRealName() {
            return mForceRealName;
        }

        synchronized void setForceBindPhone(boolean forceBindPhone) {
            mForceBindPhone = forceBindPhone;
        }

        public synchronized boolean getForceBindPhone() {
            return mForceBindPhone;
        }
        
        synchronized void setForceActivation(boolean forceAct) {
            mForceActivation = forceAct;
        }

        public synchronized boolean getForceActivation() {
            return mForceActivation;
        }
        
        synchronized void setCustomerServiceOn(boolean enable) {
            mCustomerService = enable;
        }

        public synchronized boolean isCustomerServiceOn() {
            return mCustomerService;
        }

        synchronized void setQiyuRobotId(long robotId) {
            mQiyuRobotId = robotId;
        }

        public synchronized long getQiyuRobotId() {
            return mQiyuRobotId;
        }

        synchronized void setQiyuRobotFirst(boolean first) {
            mQiyuRobotFirst = first;
        }

        public synchronized boolean isQiyuRobotFirst() {
            return mQiyuRobotFirst;
        }

        synchronized void setQiyuStaffId(long staffId) {
            mQiyuStaffId = staffId;
        }

        public synchronized long getQiyuStaffId() {
            return mQiyuStaffId;
        }

        synchronized void setQiyuGroupId(long groupId) {
            mQiyuGroupId = groupId;
        }

        public synchronized long getQiyuGroupId() {
            return mQiyuGroupId;
        }

        synchronized void setWxFollowTip(String tip) {
            mWxFollowTip = tip;
        }

        public synchronized String getWxFollowTip() {
            return mWxFollowTip;
        }
        
        synchronized void setDisableUrl(String disableUrl) {
            disable_url = disableUrl;
        }
        
        public synchronized String getDisableUrl() {
            return disable_url;
        }

        synchronized void setSvcProtocolVer(int ver) {
            mSvcProtocolVer = ver;
        }

        public synchronized int getSvcProtocolVer() {
            return mSvcProtocolVer;
        }

        synchronized void setPrivacyProtocolVer(int ver) {
            mPrivacyProtocolVer = ver;
        }

        public synchronized int getPrivacyProtocolVer() {
            return mPrivacyProtocolVer;
        }
        
        public int getChildrenVersion() {
            return children_version;
        }
        
        public void setChildrenVersion(int childrenVersion) {
            children_version = childrenVersion;
        }

        public int getShareVersion() {
            return share_version;
        }

        public void setShareVersion(int shareVersion) {
            share_version = shareVersion;
        }

        synchronized void setGuestThreshold(long threshold) {
            mGuestThreshold = threshold;
        }

        public synchronized long getGuestThreshold() {
            return mGuestThreshold;
        }
    }
    
    /**
     * Settings the integrating game supplies locally, as opposed to the values in ServerConfigs
     * that come from the server. A single shared instance is reached through getGameSettingsInst.
     */
    public static class GameSettings {
        private int mGuestMode = 0;
        private boolean mLoginAfterInit = true;
        private boolean mShowQQBtn = true;
        private boolean mShowGiftBtn = true;
        private boolean mShowYjBtn = true;
        private boolean mShowZxBtn = true;
        private boolean mOaidEnabled = true;
        /**
         * Hints are matched to permissions by list position: entry i of this list belongs to entry
         * i of mPermissions. Only addDefaultPermissionAndHint and clearPermissions change both
         * lists together.
         */
        private ArrayList<String> mPermissionHint = new ArrayList<String>(2);
        private ArrayList<String> mPermissions = new ArrayList<String>(2);
        private ArrayList<String> mRequiredPermissions = new ArrayList<String>(1);
        private long mGuestThreshold = 3600L;
        private long mGuestAlertThreshold = 0L;
        private String mGameVersion = null;

        public synchronized void setGuestMode(int guestMode) {
            mGuestMode = guestMode;
        }
        
        public synchronized int getGuestMode() {
            return mGuestMode;
        }
        
        public synchronized void setLoginAfterInit(boolean loginAfterInit) {
            mLoginAfterInit = loginAfterInit;
        }
        
        public synchronized boolean isLoginAfterInit() {
            return mLoginAfterInit;
        }
        
        public synchronized void setShowQQBtn(boolean val) {
            mShowQQBtn = val;
        }
        
        public synchronized boolean isShowQQBtn() {
            return mShowQQBtn;
        }

        public synchronized void setShowGiftBtn(boolean val) {
            mShowGiftBtn = val;
        }
        
        public synchronized boolean isShowGiftBtn() {
            return mShowGiftBtn;
        }
        
        public synchronized void setShowYjBtn(boolean val) {
            mShowYjBtn = val;
        }
        
        public synchronized boolean isShowYjBtn() {
            return mShowYjBtn;
        }
        
        public synchronized void setShowZxBtn(boolean val) {
            mShowZxBtn = val;
        }
        
        public synchronized boolean isShowZxBtn() {
            return mShowZxBtn;
        }

        public void setOaidEnabled(boolean val) {
            mOaidEnabled = val;
        }

        public boolean getOaidEnabled() {
            return mOaidEnabled;
        }
        
        public synchronized void addPermissionHint(String hint) {
            mPermissionHint.add(hint);
        }
        
        /**
         * Returns the internal list itself, so changes made by the caller affect these settings
         * directly.
         */
        public synchronized List<String> getPermissionHints() {
            return mPermissionHint;
        }
        
        /**
         * Appends a new permission together with its hint so both lists grow in step. For a
         * permission that is already present, the stored hint is replaced only when it is null or
         * empty. For example, adding CAMERA with hint "x" and then CAMERA with hint "y" leaves
         * "x", but if the first hint was "" the second call stores "y".
         */
        public void addDefaultPermissionAndHint(String permission, String hint) {
            if (!mPermissions.contains(permission)) {
                mPermissions.add(permission);
                mPermissionHint.add(hint);
            } else {
                // The list uses equals for contains, so a duplicate is any string equal to one
                // already stored, and indexOf gives the position of its first copy.
                int idx = mPermissions.indexOf(permission);
                String prevHint = mPermissionHint.get(idx);
                
                if (TextUtils.isEmpty(prevHint))
                    mPermissionHint.set(idx, hint);
            }
        }
        
        /**
         * Fills in a hint only for a permission that is already listed and whose hint is null or
         * empty; an unknown permission gives -1 and nothing changes. The hint is read at the same
         * index as the permission, so this relies on the two lists lining up.
         */
        public void setDefaultPermissionHint(String permission, String hint) {
            int idx = mPermissions.indexOf(permission);
            
            if ((-1!=idx) && TextUtils.isEmpty(mPermissionHint.get(idx)))
                mPermissionHint.set(idx, hint);
        }
        
        /**
         * Adds the permission without a hint and reports whether it was new: true if it was
         * appended, false if an equal string was already present.
         */
        public boolean addPermission(String permission) {
            if (mPermissions.contains(permission)) {
                return false;
            } else {
                mPermissions.add(permission);
                return true;
            }
        }
        
        /**
         * Both lists are cleared together, so their positions stay aligned after the call.
         */
        public void clearPermissions() {
            mPermissions.clear();
            mPermissionHint.clear();
        }
        
        public List<String> getPermissions() {
            return mPermissions;
        }
        
        /**
         * Appends without a duplicate check, so the same permission can appear more than once.
         */
        public void addRequiredPermission(String permission) {
            mRequiredPermissions.add(permission);
        }
        
        public List<String> getRequiredPermissions() {
            return mRequiredPermissions;
        }

        public synchronized void setGuestThreshold(long gstTh) {
            mGuestThreshold = gstTh;
        }

        public synchronized long getGuestThreshold(){
            return mGuestThreshold;
        }

        /**
         * Negative and zero inputs are stored as 0. For example, -5 becomes 0, while 120 is stored
         * as 120.
         */
        public synchronized void setGuestAlertThreshold(long gstAlertTh) {
            if(gstAlertTh <= 0){
                mGuestAlertThreshold = 0L;
            }else{
                mGuestAlertThreshold  = gstAlertTh;
            }
        }
        
        public synchronized long getGuestAlertThreshold() {
            return mGuestAlertThreshold;
        }

        public synchronized void setGameVersion(String gameVer) {
            mGameVersion = gameVer;
        }

        public synchronized String getGameVersion() {
            return mGameVersion;
        }
    }

    /**
     * One ServerConfigs per manager; since the manager is a singleton, this is the one shared copy
     * of the server values.
     */
    private ServerConfigs mSvrConfigs = new ServerConfigs();
    private static GameSettings sGameSettings = new GameSettings();
    
    public static GameSettings getGameSettingsInst() {
        return sGameSettings;
    }
    
    /**
     * Replaces the shared instance with a fresh one holding the defaults. Code that kept a
     * reference to the old object keeps reading the old values.
     */
    static void resetGameSettingsInst() {
        sGameSettings = new GameSettings();
    }
    
    public ServerConfigs getServerConfigs() {
        return mSvrConfigs;
    }
    
    private static QCConfigManager sInstance = new QCConfigManager();
    public static QCConfigManager getInstance() {
        return sInstance;
    }
    
    /**
     * Requests the configuration and reports the outcome through callback: a new Object on
     * success, null on failure. A null callback is allowed. The state is set to Process before the
     * request goes out, so readers can tell a fetch is in progress.
     */
    public void init(final AsyncCallback<Object> callback) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("game_id", PropertiesUtil.getPropertyValue("kGameId"));
        params.put("os", "android");

        String uriParams = QCSdkToolkit.generateUrlParams(params);
        String uri = String.format("%s?%s", "https://sdk.gamesdk.example/v3/game/config", uriParams);

        HashMap<String, String> headers = null;
        String dispatchId = QCSdkToolkit.getDispatchId();
        // Both headers are added only when a device id exists; the channel mark is also skipped
        // when it is empty.
        if (dispatchId != null) {
            headers = new HashMap<String, String>();
            headers.put("X-Device-Id", dispatchId);

            String channelMark = QCSdkToolkit.getChannelMark(CtxUtil.getAppContext());
            if (!TextUtils.isEmpty(channelMark)) {
                headers.put("X-Channel-Mark", channelMark);
            }
        }
        
        mSvrConfigs.setInitState(InitStateProcess);
        HttpWrapper httpWrapper = new HttpWrapper();
        httpWrapper.sendHttpReq(new String[]{uri,
                "https://sdk.gamesdk3.example/v3/game/config"+"?"+uriParams,
                "https://sdk.gamesdk4.example/v3/game/config"+"?"+uriParams},
                headers, null, HttpUtil.Method.GET,
                new HttpUtil.Callback() {

            @Override
            public void onSuccess(String response) {
                // processRespMsg returns null for a missing response, a non-200 code, an
                // unparseable body or an absent data object. It has already shown its own toast
                // where one applies.
                JSONObject data = processRespMsg(response, R.string.qc_fetch_config_failed);
                if (data == null) {
                    // retryCount is static and shared with every other call. On a failure streak
                    // it goes 1 and 2, retrying each time by calling init again, and reaches 3 on
                    // the third failure. That sets the state to Failed and resets the count, so at
                    // most three attempts are made in a row.
                    retryCount++;
                    if (retryCount >= 3) {
                        retryCount = 0;
                        CtxUtil.showToast(R.string.qc_fetch_config_failed);
                        mSvrConfigs.setInitState(InitStateFailed);
                        if (callback != null) {
                            callback.execute(null);
                        }
                    } else {
                        init(callback);
                    }
                    return;
                }

                try {
                    QCLog.d(TAG, "onSuccess: "+data.toString());
                    // These four keys are read with getBoolean, so a missing or non-boolean value
                    // throws and lands in the catch block. Any setters that already ran stay
                    // applied: if is_mobile is missing, the guest and real-name values have
                    // already been updated.
                    mSvrConfigs.setAllowGuest(data.getBoolean("is_guest"));
                    mSvrConfigs.setForceRealName(data.getBoolean("is_identify"));
                    mSvrConfigs.setForceBindPhone(data.getBoolean("is_mobile"));
                    mSvrConfigs.setForceActivation(data.getBoolean("is_activation_code"));
                    mSvrConfigs.setCustomerServiceOn(data.optBoolean("is_service", true));
                    mSvrConfigs.setIsSim(data.optBoolean("is_sim", true));
                    mSvrConfigs.setIsQQGroup(data.optBoolean("is_qq_group", true));

                    long laxThreshold = data.optLong("guest_threshold", 0);
                    if (laxThreshold > 0) {
                        mSvrConfigs.setGuestThreshold(laxThreshold);
                    }

                    // optLong returns -1 when the key is absent or cannot be read as a number, and
                    // only then is optInt tried with the same -1 default. A missing key therefore
                    // stores -1.
                    long asLong = data.optLong("qiyu_robotid", -1);
                    long qiyuRobotId = asLong != -1 ? asLong : data.optInt("qiyu_robotid", -1);
                    mSvrConfigs.setQiyuRobotId(qiyuRobotId);

                    asLong = data.optLong("qiyu_groupid", -1);
                    long qiyuGroupId = asLong != -1 ? asLong : data.optInt("qiyu_groupid", -1);
                    mSvrConfigs.setQiyuGroupId(qiyuGroupId);

                    asLong = data.optLong("qiyu_staffid", -1);
                    long qiyuStaffId = asLong != -1 ? asLong : data.optInt("qiyu_staffid", -1);
                    mSvrConfigs.setQiyuStaffId(qiyuStaffId);

                    boolean qiyuRobotFirst = data.optBoolean("qiyu_robotfirst", true);
                    mSvrConfigs.setQiyuRobotFirst(qiyuRobotFirst);

                    String wxFollowTip = data.optString("wechat_follow_tip", "");
                    mSvrConfigs.setWxFollowTip(wxFollowTip);
                    
                    String disabledUrl = data.optString("disable_url", "");
                    mSvrConfigs.setDisableUrl(disabledUrl);

                    int privacyProtoVer = data.optInt("privacy_version", 0);
                    mSvrConfigs.setPrivacyProtocolVer(privacyProtoVer);

                    int svcProtoVer = data.optInt("service_version", 0);
                    mSvrConfigs.setSvcProtocolVer(svcProtoVer);

                    int childrenVer = data.optInt("children_version", 0);
                    mSvrConfigs.setChildrenVersion(childrenVer);

                    int shareVer = data.optInt("share_version", 0);
                    mSvrConfigs.setShareVersion(shareVer);

                    // The count is reset on success so that an earlier failure streak does not
                    // shorten the retries of a later fetch.
                    retryCount = 0;
                    mSvrConfigs.setInitState(InitStateSuccess);
                    if (callback != null) {
                        callback.execute(new Object());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    retryCount = 0;
                    mSvrConfigs.setInitState(InitStateFailed);
                    CtxUtil.showToast(R.string.qc_fetch_config_failed);
                    if (callback != null) {
                        callback.execute(null);
                    }
                }
            }

            @Override
            public void onError(int statusCode, String errorMessage, Exception ex) {
                QCSdkToolkit.printHttpError(TAG, statusCode, errorMessage, ex);
                retryCount++;
                if (retryCount >= 3) {
                    retryCount = 0;
                    mSvrConfigs.setInitState(InitStateFailed);
                    CtxUtil.showToast(R.string.qc_fetch_config_failed, true);
                    if (callback != null) {
                        callback.execute(null);
                    }
                } else {
                    init(callback);
                }
            }
            
        });
    }
    
    /**
     * Fetches the key for the game's QQ group and hands it to callback. Unlike init, this sends
     * the channel mark from the app's metadata as a query parameter when it is present, and it
     * never retries.
     */
    public void fetchQQGroupKey(final AsyncCallback<String> callback) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("game_id", PropertiesUtil.getPropertyValue("kGameId"));
        String channelMark = CtxUtil.getAppMetaDataString("QCChannelMark");
        if (channelMark != null) {
            params.put("channel", channelMark);
        }
        String uriParams = QCSdkToolkit.generateUrlParams(params);

        HashMap<String, String> headers = null;
        String dispatchId = QCSdkToolkit.getDispatchId();
        if (dispatchId != null) {
            headers = new HashMap<String, String>();
            headers.put("X-Device-Id", dispatchId);
            String chlMark = QCSdkToolkit.getChannelMark(CtxUtil.getAppContext());
            if (!TextUtils.isEmpty(chlMark)) {
                headers.put("X-Channel-Mark", chlMark);
            }
        }
        
        String uri = String.format("%s?%s", "https://sdk.gamesdk.example/v3/game/qq-group", uriParams);
        HttpWrapper httpWrapper = new HttpWrapper();
        httpWrapper.sendHttpReq(new String[]{uri,
                "https://sdk.gamesdk3.example/v3/game/qq-group"+"?"+uriParams,
                "https://sdk.gamesdk4.example/v3/game/qq-group"+"?"+uriParams}, headers, null,
                HttpUtil.Method.GET, new HttpUtil.Callback() {

            @Override
            public void onSuccess(String response) {
                JSONObject data = processRespMsg(response, R.string.qc_fetch_config_failed);
                // An unusable response ends here without a retry; processRespMsg has already shown
                // a toast where one applies.
                if (data == null) {
                    return;
                }

                try {
                    // getString throws if android_key is missing, so the callback then receives
                    // null after a toast.
                    String groupKey = data.getString("android_key");
                    if (callback != null) {
                        callback.execute(groupKey);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    CtxUtil.showToast(R.string.qc_fetch_config_failed);
                    if (callback != null) {
                        callback.execute(null);
                    }
                }
            }

            @Override
            public void onError(int statusCode, String errorMessage, Exception ex) {
                QCSdkToolkit.printHttpError(TAG, statusCode, errorMessage, ex);
                if (callback != null) {
                    callback.execute(null);
                }
            }
            
        });
    }
    
    /**
     * Turns a raw response body into its data object, or returns null. A null body shows
     * toastResId unless it is 0. A parsed body whose code is not 200 shows the server's message
     * text. A body that cannot be parsed, or that lacks code (or lacks message when code is not
     * 200), returns null with no toast. When code is 200 but data is missing or not an object,
     * optJSONObject also returns null.
     */
    private JSONObject processRespMsg(String resp, int toastResId) {
        if (resp == null) {
            if (0 != toastResId) {
                CtxUtil.showToast(toastResId);
            }
            return null;
        }

        JSONObject jo = null;
        try {
            jo = new JSONObject(resp);
            int code = jo.getInt("code");
            if (200 != code) {
                String msg = jo.getString("message");
                CtxUtil.showToast(msg);
                return null;
            }

            return jo.optJSONObject("data");
        } catch (JSONException ex) {
            ex.printStackTrace();
            return null;
        }
    }
    
    /**
     * Static, so the count is shared by every init call and is not tied to any one manager
     * instance.
     */
    private static int retryCount = 0;
}
