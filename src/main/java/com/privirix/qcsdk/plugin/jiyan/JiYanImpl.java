/*
 * Wraps the JiYan SDK behind a singleton that JiYanDelegate drives. SDK setup runs on the UI
 * thread and records mInitState: 0 at first, 1 once ready, -1 after a failed init.
 * startLoginActivity calls loginInit whenever the state is not 1, and loginInit calls back into
 * startLoginActivity once setup succeeds. When ready, customUI fills the static CustomUIConfig
 * with layout, agreement text and a carrier-specific agreement, and then the SDK login screen
 * opens. Its callbacks are mapped to the four Status_ codes passed to LoginCallback.
 * mIsActivityShow, read and written through synchronized accessors, keeps a second screen from
 * opening; the screen callbacks and the delegate clear it.
 */
package com.privirix.qcsdk.plugin.jiyan;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.privirix.android.channel.util.CtxUtil;
import com.xuanwu.jiyansdk.AuthHelper;
import com.xuanwu.jiyansdk.GlobalAuthInfo;
import com.xuanwu.jiyansdk.ui.CustomUIConfig;
import com.xuanwu.jiyansdk.ui.LoginActivityCallback;
import com.xuanwu.jiyansdk.utils.ActiveNetworkType;
import com.xuanwu.jiyansdk.utils.CompletionCallback;
import com.xuanwu.jiyansdk.utils.JiYanException;
import com.xuanwu.jiyansdk.utils.NetworkInfo;
import com.xuanwu.jiyansdk.utils.OperatorType;

import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

class JiYanImpl {
    /**
     * JiYanDelegate's callback switches on these values: OK starts the server login, Cancel is
     * ignored, FailHint shows a toast and Fail goes to its failure handling.
     */
    static final int Status_OK = 1;
    static final int Status_Cancel = 2;
    static final int Status_Fail = 3;
    static final int Status_FailHint = 4;

    public static JiYanImpl getInstance() {
        return ourInstance;
    }

    private static final JiYanImpl ourInstance = new JiYanImpl();

    /**
     * Only the value 1 lets startLoginActivity open the screen; both 0 and -1 send it through
     * loginInit first.
     */
    private int mInitState = 0;
    private String TAG = "JiYanIpl";

    private boolean mIsActivityShow = false;

    private JiYanImpl() {
    }

    /**
     * 初始化
     * @param activity 当前的Activity
     */
    void init(final Activity activity) {
        // Only records the outcome, so a later login can go straight to the screen when the state
        // is 1.
        CtxUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                AuthHelper.initJiYanSDK(activity.getApplication().getApplicationContext(), new CompletionCallback() {
                    @Override
                    public <T> void handler(T result, JiYanException error) {
                        if (error != null){ // 预取号失败
                            // An error whose code is "0" still marks the SDK as ready, matching
                            // case 0 in loginInit.
                            mInitState = "0".equals(error.getCode()) ? 1 : -1;
                            Log.e("JiYan", error.getDetail());
                        } else {
                            mInitState = 1;
                        }
                    }
                });
            }
        });
    }

    /**
     * 登录之前调用的初始化
     * @param activity 当前的Activity
     * @param clauseArray 协议文件 Map
     * @param cb 回调函数
     */
    private void loginInit(final Activity activity, final LinkedHashMap<String, String> clauseArray, final LoginCallback cb) {
        // Runs setup again on demand and, once it succeeds, continues into the login screen with
        // the same arguments and callback.
        CtxUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                AuthHelper.initJiYanSDK(activity.getApplication().getApplicationContext(), new CompletionCallback() {
                    @Override
                    public <T> void handler(T result, JiYanException error) {
                        if (error != null) { // 预取号失败
                            Log.e("JiYan", error.getDetail());
                            try {
                                // A code that is not a number makes parseInt throw, which ends in
                                // Status_Fail with null. For example "10002" gives Status_Fail
                                // with a local message in place of the SDK's, while "10001" gives
                                // FailHint with the SDK's msg, code and detail.
                                int code = Integer.parseInt(error.getCode());
                                switch (code) {
                                    case 0:
                                        // 预取号成功
                                        mInitState = 1;
                                        // mInitState is set to 1 before this call, so
                                        // startLoginActivity passes its gate and does not call
                                        // loginInit again.
                                        startLoginActivity(activity, clauseArray, cb);
                                        break;
                                    case 10001:
                                    case 10006:
                                        cb.loginCallback(Status_FailHint, makeCallbackMsg(error));
                                        break;
                                    case 10002:
                                        cb.loginCallback(Status_Fail, makeCallbackMsg(activity.getString(R.string.qc_jiyan_login_error_10002), error));
                                        break;
                                    case 30001:
                                        cb.loginCallback(Status_Cancel, null);
                                        break;
                                    default: // 通用错误
                                        cb.loginCallback(Status_Fail, makeCallbackMsg(error));
                                        break;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                cb.loginCallback(Status_Fail, null);
                            }
                        } else {
                            mInitState = 1;
                            startLoginActivity(activity, clauseArray, cb);
                        }
                    }
                });
            }
        });
    }

    /**
     * 自定义 UI
     * @param activity 当前的 Activity
     * @param clauseArray 协议文件 Map
     * @return 是否成功，若不成功，则表示运营商出现问题
     */
    private boolean customUI(Activity activity, LinkedHashMap<String, String> clauseArray) {
        // This flag is saved as true after a successful one-tap login, so later screens show the
        // agreements already checked.
        boolean isCheckedClause = activity.getSharedPreferences("com.privirix.jyplugin", Context.MODE_PRIVATE)
                .getBoolean("clause_check_state", false);

        int orientation = activity.getResources().getConfiguration().orientation;
        // CustomUIConfig fields are static and shared, so each one used here is set again on every
        // call.
        CustomUIConfig.reset();
        // 是否是横屏
        CustomUIConfig.isLandspace = orientation != Configuration.ORIENTATION_PORTRAIT;
        // 低于 android O 版本时展示 Dialog 样式，其他版本皆为全屏
        CustomUIConfig.isPopupStyle = android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
        // 隐藏一键登录页面中“切换账号”
        CustomUIConfig.switchAccHidden = true;
        // 协议字体颜色
        CustomUIConfig.clauseColor = CtxUtil.getColor(R.color.qc_jiyan_clause_color);
        // 自定义 Logo 图片
        CustomUIConfig.logoImgID = activity.getResources().getIdentifier("qc_logo", "drawable", activity.getPackageName());
        // 自定义一键登录按钮背景图片
        CustomUIConfig.loginBtnImgID = R.drawable.qc_drawable_jiyan_login_btn;
        // 协议是否默认勾选
        CustomUIConfig.clauseCheckState = isCheckedClause;
        // 协议是否展示勾选按钮
        CustomUIConfig.clauseCheckHidden = false;
        // 是否隐藏标题
        CustomUIConfig.navHidden = CustomUIConfig.isPopupStyle;
        // 托管一键登录界面的关闭
        CustomUIConfig.manualCloseVC = true;
        // 设置一键登录按钮的垂直偏移
        if (orientation != Configuration.ORIENTATION_PORTRAIT) {
            CustomUIConfig.loginBtnOffsetY = 10;
        }

        // 协议设置
        StringBuilder strBuilder = new StringBuilder();
        // The text is the header, then one ", {*}" per map entry, then the tail; three entries
        // give header + ", {*}, {*}, {*}" + tail.
        strBuilder.append(activity.getString(R.string.qc_jiyan_clause_header));
        if (clauseArray != null) {
            for (int idx = 0; idx < clauseArray.size(); ++idx) {
                strBuilder.append(", {*}");
            }
        }
        strBuilder.append(activity.getString(R.string.qc_jiyan_clause_tail));
        CustomUIConfig.clauseString = strBuilder.toString();
        // The field refers to the caller's own map, so the carrier entry put below is added to
        // that map too.
        CustomUIConfig.clauseArray = clauseArray;

        // 各运营商自定义协议
        OperatorType operatorType = NetworkInfo.getOperatorType();
        // With no SIM or an unknown carrier the method returns false, and startLoginActivity
        // reports Status_Fail with code 9000.
        switch (operatorType) {
            case CUCC:{
                //联通协议
                if (CustomUIConfig.clauseArray == null)
                    CustomUIConfig.clauseArray = new LinkedHashMap<>();
                CustomUIConfig.clauseArray.put(activity.getString(R.string.qc_jiyan_cucc_clause_name), "https://opencloud.wostore.cn/authz/resource/html/disclaimer.html?fromsdk=true");
                break;
            }
            case CTCC: {
                //电信用户自定义协议
                if (CustomUIConfig.clauseArray == null)
                    CustomUIConfig.clauseArray = new LinkedHashMap<>();
                CustomUIConfig.clauseArray.put(activity.getString(R.string.qc_jiyan_ctcc_clause_name), "https://e.189.cn/sdk/agreement/detail.do?hidetop=true");
                break;
            }
            case CMCC: {
                //移动用户自定义协议
                if (CustomUIConfig.clauseArray == null)
                    CustomUIConfig.clauseArray = new LinkedHashMap<>();
                CustomUIConfig.clauseArray.put(activity.getString(R.string.qc_jiyan_cmcc_clause_name), "https://wap.cmpassport.com/resources/html/contract.html");
                break;
            }
            case UNKNOW:
            case NOSIM:
            default:
                return false;
        }

        return true;
    }

    /**
     * 生成返回的 JSON 信息
     * @param error 返回错误信息
     * @return JSON 错误信息
     */
    private JSONObject makeCallbackMsg(JiYanException error) {
        // Returns null when building fails; callers pass that null on, and the delegate then skips
        // the hint toast.
        try {
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("msg", error.getMsg());
            jsonParams.put("code", error.getCode());
            jsonParams.put("detail", error.getDetail());
            return jsonParams;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 生成返回的 JSON 信息
     * @param msg 信息
     * @param error 返回错误信息
     * @return JSON 错误信息
     */
    private JSONObject makeCallbackMsg(String msg, JiYanException error) {
        try {
            JSONObject jsonParams = new JSONObject();
            jsonParams.put("msg", msg);
            jsonParams.put("code", error.getCode());
            jsonParams.put("detail", error.getDetail());
            return jsonParams;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 登录 Activity 是否在显示
     * @return 是否在显示
     */
    private synchronized boolean isActivityShow() {
        return mIsActivityShow;
    }

    /**
     * 设置登录 Activity 是否在显示
     * @param isShow 是否在显示
     */
    public synchronized void setIsActivityShow(boolean isShow) {
        this.mIsActivityShow = isShow;
    }

    /**
     * loginStatus is one of the Status_ values; jsonParams may be null on Cancel and Fail.
     */
    interface LoginCallback {
        void loginCallback(int loginStatus, JSONObject jsonParams);
    }

    /**
     * 开启登录 Activity
     * @param activity 当前的 Activity
     * @param clauseArray 协议文件 Map
     * @param cb 回调函数
     */
    synchronized void startLoginActivity(final Activity activity, final LinkedHashMap<String, String> clauseArray,
                             final LoginCallback cb) {

        // The order matters: setup must finish before customUI reads carrier info and before the
        // screen opens.
        if (mInitState != 1) {
            loginInit(activity, clauseArray, cb);
            return;
        }

        // 自定义UI
        boolean cusomUIState = customUI(activity, clauseArray);
        if (!cusomUIState) { // 如果自定义 UI 失败，则直接错误回报
            try {
                JSONObject params = new JSONObject();
                params.put("msg", activity.getString(R.string.qc_jiyan_custom_ui_failed));
                // Stored as an int; the delegate reads it back as "9000" and opens the normal
                // login screen.
                params.put("code", 9000);
                cb.loginCallback(Status_Fail, params);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return;
        }

        if (cb == null) {
            return;
        }

        // If a screen is already showing, this call returns without invoking cb.
        if (isActivityShow()) {
            Log.w(TAG, "startLoginActivity: LoginActivity already showed");
            return;
        }

        setIsActivityShow(true);

        // The flag is set before the call, so a second login that arrives while this screen opens
        // is turned away.
        AuthHelper.startLoginActivity(activity, null, new LoginActivityCallback() {

            //发生异常时回调
            @Override
            public void aExceptionOccurred(JiYanException exception) {
                // Clears the flag first so that a new login can open the screen again after this
                // error.
                setIsActivityShow(false);
                if (exception != null){
                    String errorCode = exception.getCode();
                    try {
                        int code = Integer.parseInt(errorCode);
                        // Here 10002 maps to FailHint, while the same code from loginInit maps to
                        // Status_Fail with a local message.
                        switch (code) {
                            case 10001:
                            case 10002:
                            case 10006:
                                cb.loginCallback(Status_FailHint, makeCallbackMsg(exception));
                                break;
                            case 30001: // 用户取消登录
                                cb.loginCallback(Status_Cancel, null);
                                break;
                            default: // 通用错误
                                cb.loginCallback(Status_Fail, makeCallbackMsg(exception));
                                break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        cb.loginCallback(Status_Fail, null);
                    }
                } else {
                    cb.loginCallback(Status_Fail, null);
                }
                // Closes the screen only after cb has run, because manualCloseVC leaves closing to
                // this code.
                AuthHelper.closeLoginActivity();
            }

            //登录点击回调
            @Override
            public void oneClickLoginCompletion(String token) {
                // With no active network the callback gets Fail with null, and the delegate turns
                // that into a failed-login platform callback.
                if (NetworkInfo.getActiveNetworkType() == ActiveNetworkType.UNKNOW) {
                    // 没有可用网络时
                    cb.loginCallback(Status_Fail, null);
                    return;
                }

                OperatorType operatorType = NetworkInfo.getOperatorType();
                if (operatorType != OperatorType.UNKNOW && operatorType != OperatorType.NOSIM) {
                    String carrier = OperatorType.getString(operatorType);
                    String authCode = null;
                    // An auth code is fetched only for CTCC, or when the carrier string is
                    // "telecom".
                    if (OperatorType.CTCC == operatorType || "telecom".equals(carrier)) {
                        authCode = GlobalAuthInfo.getAuthCode();
                    }

                    try {
                        JSONObject jsonParams = new JSONObject();
                        jsonParams.put("token", token);
                        jsonParams.put("carrier", carrier);
                        // The key is left out when it is empty, and the delegate's optString then
                        // yields an empty string.
                        if (!TextUtils.isEmpty(authCode))
                            jsonParams.put("authCode", authCode);

                        cb.loginCallback(Status_OK, jsonParams);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        cb.loginCallback(Status_Fail, null);
                    }

                    // After a success the flag is cleared, the agreement check state is saved for
                    // next time and the screen is closed.
                    setIsActivityShow(false);
                    SharedPreferences sp = activity.getSharedPreferences("com.privirix.jyplugin", Context.MODE_PRIVATE);
                    sp.edit().putBoolean("clause_check_state", true).apply();
                    AuthHelper.closeLoginActivity();
                    return;
                }

                // An unknown carrier or no SIM reports Fail with null and leaves the screen open.
                cb.loginCallback(Status_Fail, null);
            }

            //切换账号按钮监听
            @Override
            public void clickedSwitchAccountButton() {
                // customUI hides this button; if it is pressed anyway, only the flag is cleared
                // and no callback is made.
                setIsActivityShow(false);
                Log.i(TAG, "Switch account button clicked");
            }

            //点击关闭，用户回调
            @Override
            public void clickedCloseButton() {
                setIsActivityShow(false);
                // The delegate ignores Cancel, so closing the screen reports nothing to the
                // platform.
                cb.loginCallback(Status_Cancel, null);
            }
        });
    }
}
