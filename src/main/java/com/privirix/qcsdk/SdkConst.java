package com.privirix.qcsdk;

/**
 * Shared constants: version, input patterns, server endpoints, cache keys, and share and log type
 * names.
 */
public class SdkConst {

    public static final String SDK_VERSION_NAME = "4.5.7";

    /**
     * 验证码发送间隔，单位s
     */
    public static final int REQUEST_CODE_INTERVAL = 60;

    /**
     * 心跳上报间隔，单位ms
     */
    public static final int HEART_BEAT_INTERVAL = 1 * 60 * 1000;

    //手机号码
    public static final String REGEX_PHONE = "^\\+{0,1}[0-9]+$";
    //账号
    public static final String REGEX_ACCOUNT = "^[0-9A-Za-z@_.-]{6,32}$";
    //密码
    public static final String REGEX_PASSWORD = "^[0-9A-Za-z_/+!@#:\\{\\}\\|\\%;\\^\\&\\*-]{6,20}$";
    //验证码
    public static final String REGEX_CODE = "^\\d{6}$";


    //------------------------------
    public static final String URL_CHECK_ACCOUNT = "https://sdk.vendor.example/v3/account/exists";
    /**
     * Same URL as URL_REAL_NAME_AUTH, so the two requests can differ only in method or body.
     */
    public static final String URL_CHANGE_PASSWORD = "https://sdk.vendor.example/v3/account";
    public static final String URL_REFRESH_TOKEN = "https://sdk.vendor.example/v3/login/refresh";
    public static final String URL_SMS = "https://sdk.vendor.example/v3/send/sms";
    public static final String URL_REGISTER_ACCOUNT = "https://sdk.vendor.example/v3/register";
    public static final String URL_LOGIN_CODE = "https://sdk.vendor.example/v3/login/sms";
    public static final String URL_LOGIN_PWD = "https://sdk.vendor.example/v3/login/account";
    public static final String URL_LOGIN_QUICK = "https://sdk.vendor.example/v3/login/phone";
    public static final String URL_CREATE_GUEST = "https://sdk.vendor.example/v3/guest";
    public static final String URL_BIND = "https://sdk.vendor.example/v3/account/bind";

    public static final String URL_REAL_NAME_AUTH = "https://sdk.vendor.example/v3/account";

    public static final String URL_LOGINOUT = "https://sdk.vendor.example/v3/loginout";
    public static final String URL_LOG_ACTIVATION = "https://sdk.vendor.example/v3/log/activation";
    public static final String URL_PRIVACY_PROTOCOL = "https://law.studio.example/zh-cn/privacy_policy.html";
    public static final String URL_Child_PRIVACY_PROTOCOL = "https://www.studio.example/child_privacy_policy.html";
    public static final String URL_Share_PRIVACY_PROTOCOL = "https://law.studio.example/zh-cn/share_policy.html";
    public static final String URL_SERVICE_PROTOCOL = "https://law.studio.example/zh-cn/service_agreement.html";

    public static final String URL_QQ_GROUP = "https://sdk.vendor.example/v3/game/qq-group";

    // 游戏配置返回地址
    public static final String URL_SDK_CONFIG = "https://sdk.vendor.example/v3/game/config";

    public static final String PAYMENT_ORDER_CHECK_URL = "https://sdk.vendor.example/v3/pay/config";

    //微信支付地址
    public static final String WXPAY_ORDER_URL =  "https://sdk.vendor.example/v3/pay/precharge/wechat";
    //支付宝支付地址
    public static final String ALIPAY_ORDER_URL =  "https://sdk.vendor.example/v3/pay/precharge/alipay";

    //bugly日志上传地址
    public static final String URL_LOGBUGLY =  "https://sdk2.vendor.example/v3/log/bugly";

    // 客服
    public static final String URL_SERVICE = "https://sdk.vendor.example/customer";

    // 用户中心上报
    public static final String URL_USER_INFO = "https://sdk.vendor.example/v3/account/userinfo";

    // 实名认证
    public static final String URL_IDCARDAPPLY = "https://sdk.vendor.example/v3/account/id-card-apply";
    /**
     * Uses a different host from URL_IDCARDAPPLY; changing one host does not move the other.
     */
    public static final String URL_IDCARDUPLOAD = "https://sdk2.vendor.example/v3/account/id-card-upload";

    // 心跳上报
    public static final String URL_REPORTHEART = "https://sdk2.vendor.example/v3/log/heart";

    /**
     * Event names for login and logout reports.
     */
    public static final String REPORT_LOGIN = "login";
    public static final String REPORT_LOGOUT = "logout";
    public static final String ENCRYPT_KEY = "KEY_HERE";

    /**
     * Same values as Android's PackageManager.PERMISSION_DENIED (-1) and PERMISSION_GRANTED (0),
     * so results can be compared directly.
     */
    public static final int PERMISSION_DENIED = -1;
    public static final int PERMISSION_GRANTED = 0;


    //---------缓存数据---------
    public static final String DEVICE_ID = "device_id";
    /**
     * Keys for locally cached values. Changing a string loses anything saved under the old key.
     */
    public static final String CACHE_ACCOUNT_COUNT = "cache_account_count";
    public static final String LAST_ACCOUNT = "last_account";
    public static final String LAST_PASSWORD = "last_password";
    public static final String LAST_LOGIN_TYPE = "last_login_type";
    public static final String GUEST_ACCOUNT = "guest_account";
    public static final String GUEST_PASSWORD = "guest_password";
    public static final String WELCOME_AGREE = "welcome_agree";

    /**
     * One agreement flag per policy document listed above, plus one for whether the prompt must be
     * shown.
     */
    public static final String WELCOME_AGREE_NEED_SHOW = "welcome_agree_need_show";
    public static final String WELCOME_AGREE_PRIVACY = "welcome_agree_privacy";
    public static final String WELCOME_AGREE_CHILDREN_PRIVACY = "welcome_agree_children_privacy";
    public static final String WELCOME_AGREE_SHARE_PRIVACY = "welcome_agree_share_privacy";
    public static final String WELCOME_AGREE_SERVICE_PROTOCOL = "welcome_agree_svc_protocol";


    //-------分享类型---------
    public static final String SHARE_TYPY_IMG = "share_img";
    /**
     * Names for the kinds of share.
     */
    public static final String SHARE_TYPY_Text = "share_text";
    public static final String SHARE_TYPY_VIDEO = "share_video";
    //---------------------------
    public static final String SHARE_IMG_TYPY1 = "share_img_data";
    /**
     * TYPY1 carries image data, and TYPY2 carries a file path, as the values state.
     */
    public static final String SHARE_IMG_TYPY2 = "share_img_path";

    //---------------------------
    public static final String SHARE_VIDEO_TYPY1 = "share_video_url";
    /**
     * TYPY1 is a URL and TYPY2 a local path.
     */
    public static final String SHARE_VIDEO_TYPY2 = "share_video_path";

    //---抖音--------------------
    public static final String SHARE_DOUYIN_HY = "douyin_hy";
    public static final String SHARE_DOUYIN_FB = "douyin_pyq";

    //---微信--------------------
    public static final String SHARE_WX_HY = "wx_hy";
    public static final String SHARE_WX_PYQ = "wx_pyq";

    /**
     * Log level names, from least to most severe.
     */
    public static final String LOG_LEVEL_INFO = "info";
    public static final String LOG_LEVEL_WARN = "warn";
    public static final String LOG_LEVEL_ERROR = "error";
    public static final String LOG_LEVEL_FATAL = "fatal";

    /**
     * These are not final, so they can be reassigned at runtime. Disabled is 0x00, so a zero mode
     * means guest login is off.
     */
    public static int GUEST_LOGIN_MODE_NORMAL = 0x01;
    public static int GUEST_LOGIN_MODE_AUTO = 0x02;
    public static int GUEST_LOGIN_MODE_DISABLE = 0x00;
}
