/*
 * Holds the shared integer codes and string keys that SDK activities exchange: result codes an
 * activity returns, keys for intent extras and SDK parameters, numeric function IDs, and request
 * codes. Every member is static, so both sides of an exchange read the same constant, and a value
 * only round-trips if sender and receiver use the same key.
 */
package com.privirix.qcsdk.activity;

/**
 * Public constants shared by SDK activity classes.
 */
public class SDKPubConst {
    /** Activity results. */
    public static final int ResultSuccess = 0;
    /**
     * Success is zero and the failure outcomes are negative, so a caller can tell cancel from
     * failure only by comparing against these exact values, not by sign alone.
     */
    public static final int ResultCancelled = -1;
    public static final int ResultFailed = -2;

    /** Activity extra keys. */
    public static final String kRequest = "request";
    public static final String kCategory = "category";
    public static final String kCount = "count";
    public static final String kMessage = "message";
    public static final String kResult = "result";
    public static final String kPlayQuota = "play_duration";
    public static final String kPayLimitLeft = "remainder_pay";
    public static final String kPayLimitOnce = "single_pay";
    public static final String kPayLimitMonth = "month_pay";
    public static final String kAge = "age";

    public static final int CategoryMsgCntChg = 1;

    /** Activity function IDs. */
    public static final int FuncInit = 1;
    public static final int FuncLogin = 2;
    public static final int FuncLogout = 3;
    public static final int FuncPurchase = 4;
    public static final int FuncExit = 5;
    public static final int FuncRealName = 10;
    public static final int FuncBindAccount = 11;
    public static final int FuncCustomerService = 22;
    public static final int FuncReportHeart = 26;
    public static final int FuncPrivacy = 25;
    public static final int FuncArtificialCertification = 27;

    /** Activity request codes. */
    public static int RC_RegisterClause = 222;
    public static int RC_RealName = 444;
    public static int RC_BindSelect = 888;
    public static int RC_MsgDialog = 555;
    public static int RC_Payment = 8848;
    public static int RC_ReLogin = 45050;
    public static int RC_Register = 451;
    public static int RC_Protocol_Dialog = 452;
    public static int RC_GuestNotification = 454;
    public static int RC_GuestStorage = 455;
    public static int RC_LoginPermission = 450;
    public static int RC_WelcomePermission = 453;
    public static int RC_WelcomePrivacy = 10010;

    public static int ID_GuestNotification = 1000;

    /** SDK parameter keys. */
    public static final String kAccessToken = "access_token";
    public static final String kAccessTokenExpire = "token_expire";
    public static final String kUserId = "user_id";
    public static final String kGameId = "game_id";
    public static final String kGameVersion = "game_version";
    public static final String kChannel = "channel";
    public static final String kExtra = "extra";
    public static final String kOaidEnabled = "oaid_enabled";
    public static final String kGameOrderId = "gameOrderId";
    public static final String kProductId = "productId";
    public static final String kGuestMode = "guest_mode";
    public static final String kGuestThreshold = "guest_threshold";
    public static final String kGuestAlertThreshold = "guest_alert_threshold";
    public static final String kRequiredPermissions = "required_permissions";
    public static final String kPermissionHint = "permission_hint";
    public static final String kLoginAfterInit = "login_after_init";

    // 开关字段
    public static final String kGiftSwitch = "gift_switch";
    public static final String kQQSwitch = "qq_switch";
    public static final String kZxSwitch = "zx_switch";
    public static final String kYjSwitch = "yj_switch";
    public static final String kPermissions = "permissions";
}
