package com.privirix.qcsdk;

import android.content.Context;
import android.text.TextUtils;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.qcsdk.activity.SDKPubConst;
import com.privirix.qcsdk.misc.QCAccountDesc;
import com.privirix.qcsdk.plugin.GlideImageLoader;
import com.privirix.qcsdk.util.PropertiesUtil;
import com.privirix.qcsdk.util.QCSdkToolkit;
import com.qiyukf.unicorn.api.ConsultSource;
import com.qiyukf.unicorn.api.StatusBarNotificationConfig;
import com.qiyukf.unicorn.api.UICustomization;
import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.api.UnreadCountChangeListener;
import com.qiyukf.unicorn.api.YSFOptions;
import com.qiyukf.unicorn.api.YSFUserInfo;
import com.qiyukf.unicorn.api.event.EventCallback;
import com.qiyukf.unicorn.api.event.EventProcessFactory;
import com.qiyukf.unicorn.api.event.EventService;
import com.qiyukf.unicorn.api.event.SDKEvents;
import com.qiyukf.unicorn.api.event.UnicornEventBase;
import com.qiyukf.unicorn.api.event.entry.RequestStaffEntry;
import com.qiyukf.unicorn.api.lifecycle.SessionLifeCycleOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper around the Unicorn customer-service library. A single instance is created when the class
 * loads and is shared through getInstance().
 */
class QYModule {

    private static final QYModule ourInstance = new QYModule();

    static QYModule getInstance() {
        return ourInstance;
    }

    /**
     * Forwards each unread-count change to the platform callback with code 22 as JSON, e.g.
     * {"category":1,"count":3}. A JSONException is only printed, so that update is dropped.
     */
    private UnreadCountChangeListener mMsgCntListener = new UnreadCountChangeListener() {

        @Override
        public void onUnreadCountChange(int count) {
            try {
                JSONObject msgJson = new JSONObject();
                msgJson.put("category", SDKPubConst.CategoryMsgCntChg);
                msgJson.put("count", count);
                QCPlatformEx.getInstance().callback(SDKPubConst.FuncCustomerService, SDKPubConst.ResultSuccess, msgJson.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    private QYModule() {
    }

    /**
     * The options are filled in before Unicorn.init, and the unread listener is added only after
     * init returns.
     */
    void init(Context context, String appKey) {
        YSFOptions options = new YSFOptions();
        options.statusBarNotificationConfig = new StatusBarNotificationConfig();

        options.uiCustomization = new UICustomization();
        options.uiCustomization.hideKeyboardOnEnterConsult = true;
        options.uiCustomization.titleCenter = true;

        options.sdkEvents = new SDKEvents();
        // Only event type 0 gets a handler; every other type returns null.
        options.sdkEvents.eventProcessFactory = new EventProcessFactory() {
            @Override
            public UnicornEventBase eventOf(int type) {

                if (type == 0) {
                    return new RequestStaffEvent();
                }

                return null;
            }
        };

        Unicorn.init(context, appKey, options, new GlideImageLoader(context));
        Unicorn.addUnreadCountChangeListener(mMsgCntListener, true);
    }

    /**
     * Does nothing when the login type is 0. If building the item list throws, userInfo.data stays
     * unset, but the user id is still sent.
     */
    void setUserInfo() {
        QCAccountDesc acct = QCAccountDesc.getCurrAcct();
        if (QCAccountManager.LOGIN_TYPE_NONE != acct.getLoginType()) {
            YSFUserInfo userInfo = new YSFUserInfo();
            userInfo.userId = acct.getPubToken();

            try {
                JSONArray jsonArray = new JSONArray();

                jsonAddItem(jsonArray, "gemeId", "GameID",
                        PropertiesUtil.getPropertyValue("kGameId"));

                jsonAddItem(jsonArray, "customId", "客服系统ID",
                        acct.getPubToken());

                jsonAddItem(jsonArray, "isGuest", "游客账号",
                        acct.getAcctType() == QCAccountManager.ACCT_TYPE_GUEST ? "YES" : "NO");

                jsonAddItem(jsonArray, "SDKVer", "SDK版本",
                        QCSdkToolkit.getSDKVersion());

                jsonAddItem(jsonArray, "AppVer", "游戏版本",
                        QCSdkToolkit.getBundleVersion());

                // Keeps the default label unless the account is real-name verified. Age is read
                // only in that case.
                String isAdult = "未实名";
                if (acct.isRealName()) {
                    if (acct.getAge() < 18) {
                        isAdult = "未满18岁";
                    } else {
                        isAdult = "已满18岁";
                    }
                }
                jsonAddItem(jsonArray, "isAdult", "实名状态", isAdult);

                // A null or empty level is left out rather than sent blank.
                if (!TextUtils.isEmpty(acct.getUserLv())) {
                    jsonAddItem(jsonArray, "userLv", "等级", acct.getUserLv());
                }

                userInfo.data = jsonArray.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            Unicorn.setUserInfo(userInfo);
        }
    }

    /**
     * Appends one object with "key", "label" and "value"; items stay in insertion order.
     */
    private void jsonAddItem(JSONArray jsonArray, String key, String label, String value) throws JSONException {

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("key", key);
        jsonObject.put("label", label);
        jsonObject.put("value", value);
        jsonArray.put(jsonObject);
    }

    void openServiceChat(Context context, String title, String picLink, String pageUrl) {
        // Pushes the current account's info before the chat opens, so the session reflects it.
        setUserInfo();

        ConsultSource source = new ConsultSource(pageUrl, picLink, "GameID_" +
                PropertiesUtil.getPropertyValue("kGameId"));

        source.robotFirst = QCConfigManager.getInstance().getServerConfigs().isQiyuRobotFirst();

        long robotId = QCConfigManager.getInstance().getServerConfigs().getQiyuRobotId();
        // A negative id leaves source.robotId untouched.
        if (0 <= robotId) {
            source.robotId = robotId;
        }

        int vipLv = QCAccountDesc.getCurrAcct().getVipLevel();
        if (0 <= vipLv) {
            source.vipLevel = vipLv;
        }

        long groupId = QCConfigManager.getInstance().getServerConfigs().getQiyuGroupId();
        // The group is set only for a VIP level above 0 and a group id other than -1.
        if (0 < vipLv && -1 != groupId) {
            source.groupId = groupId;
        }

        new SessionLifeCycleOptions();
        EventService.requestStaff(false);
        Unicorn.openServiceActivity(context, title, source);
    }

    int getUnreadCount() {
        return Unicorn.getUnreadCount();
    }

    void logout() {
        Unicorn.logout();
    }

    void clearCache() {
        Unicorn.clearCache();
    }

    /**
     * With robot-first on in the server config, a request not yet robot-first is switched to
     * robot-first and passed on; one already robot-first is left unprocessed. With it off, a
     * request that is not human-only is intercepted and re-issued through requestStaff(true).
     */
    private class RequestStaffEvent implements UnicornEventBase<RequestStaffEntry> {

        @Override
        public void onEvent(RequestStaffEntry entry, Context context, EventCallback<RequestStaffEntry> eventCallback) {

            // Without a context the request is not routed. Its contents are only shown as a toast.
            if (null == context) {
                CtxUtil.showToast("当前客服请求信息为：" + entry.toString());

                return;
            }

            boolean continueProcess = false;
            if (QCConfigManager.getInstance().getServerConfigs().isQiyuRobotFirst()) {
                if (entry.isRobotFirst()) {
                    continueProcess = false;
                } else {
                    entry.setRobotFirst(true);
                    continueProcess = true;
                }

                if (continueProcess) {
                    eventCallback.onProcessEventSuccess(entry);
                } else {
                    eventCallback.onNotPorcessEvent();
                }
            } else if (!entry.isHumanOnly()) {
                eventCallback.onInterceptEvent();
                EventService.requestStaff(true);
            } else {
                eventCallback.onNotPorcessEvent();
            }
        }
    }
}
