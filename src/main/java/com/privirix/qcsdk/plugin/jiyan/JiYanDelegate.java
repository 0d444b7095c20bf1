/*
 * Connects the SDK's one-tap login interface to the JiYan implementation, which init loads by
 * reflection on API 19 and above, leaving mImpl null otherwise. login first makes sure
 * READ_PHONE_STATE is granted, then passes an ordered map of agreement titles and links to the
 * implementation. Its callback turns a successful result into a QuickLogin task, shows a toast for
 * hint failures, ignores cancels, and sends other failures through onLoginFailed. onLoginFailed
 * either opens the normal login screen or reports a failed login to the platform. The static mImpl
 * and isChecking are shared by all calls, and onRequestPermissionsResult calls login again once
 * the permission is granted.
 */
package com.privirix.qcsdk.plugin.jiyan;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.activity.NormalLoginActivity;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.SDKPubConst;
import com.privirix.qcsdk.misc.IYiJianLoginAdapter;
import com.privirix.qcsdk.plugin.YiJianLoginDelegate;
import com.privirix.qcsdk.task.MsgDispatcher;
import com.privirix.qcsdk.task.QCTask;
import com.privirix.qcsdk.task.TaskQuickLogin;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.QCSdkToolkit;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 极验代理类
 */
public class JiYanDelegate implements IYiJianLoginAdapter {
    private static String TAG = "JiYan";

    public static JiYanDelegate getInstance() {
        return ourInstance;
    }

    private static final JiYanDelegate ourInstance = new JiYanDelegate();
    /**
     * Holds the JiYanImpl singleton; it stays null when init is skipped, the class lookup fails or
     * it has not run yet, and login, setIsActivityClose and isUnavailable all test it.
     */
    private static Object mImpl = null;
    /**
     * True from requestPermission until onRequestPermissionsResult sees the matching request code.
     */
    private static boolean isChecking = false;

    private JiYanDelegate() {
    }

    /**
     * 注册极验代理类
     */
    public void register() {
        YiJianLoginDelegate.getInstance().register(getInstance());
    }

    @Override
    public void init(Activity activity) {
        if (android.os.Build.VERSION.SDK_INT < 19) {
            Log.w(TAG, "SDK not supported for version lower than 19.");
            return;
        }

        try {
            @SuppressLint("PrivateApi")
            Method method = Class.forName("com.privirix.qcsdk.plugin.jiyan.JiYanImpl").getMethod("getInstance");
            // getInstance is static, so invoke takes a null receiver.
            mImpl = method.invoke(null);
            if (mImpl != null) {
                ((JiYanImpl) mImpl).init(activity);
            }
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "JiYanImpl not found");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean isUnavailable() {
        return mImpl == null;
    }

    @Override
    public void login(final Activity activity) {
        if (mImpl == null) {
            return;
        }

        // When permission is missing this call only asks for it; login runs again from
        // onRequestPermissionsResult after a grant.
        if (!checkPermission(activity)) {
            requestPermission(activity);
            return;
        }

        // LinkedHashMap keeps insertion order, so the titles (keys) keep the order they are put in
        // here, each paired with its link (value).
        final LinkedHashMap<String, String> clauseArray = new LinkedHashMap<>();
        clauseArray.put(activity.getString(R.string.qc_protocol_2), "https://law.gamestudio.example/zh-cn/service_agreement.html");
        clauseArray.put(activity.getString(R.string.qc_protocol_3), "https://law.gamestudio.example/zh-cn/privacy_policy.html");
        clauseArray.put(activity.getString(R.string.qc_protocol_4), "https://www.gamestudio.example/child_privacy_policy.html");
        ((JiYanImpl) mImpl).startLoginActivity(activity, clauseArray, new JiYanImpl.LoginCallback() {
            @Override
            public void loginCallback(int loginStatus, JSONObject jsonParams) {
                switch (loginStatus) {
                    case JiYanImpl.Status_OK: {
                        Log.d(TAG, "loginCallback: JiYan Json params = " + jsonParams);

                        TaskQuickLogin.TaskParams taskParams = new TaskQuickLogin.TaskParams();
                        try {
                            // token and carrier are required: getString throws when either is
                            // missing, and onLoginFailed with null then reports a plain failure.
                            // optString returns an empty string when authCode is absent.
                            taskParams.token = jsonParams.getString("token");
                            taskParams.carrier = jsonParams.getString("carrier");
                            taskParams.code = jsonParams.optString("authCode");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            onLoginFailed(activity, null);
                            return;
                        }

                        MsgDispatcher.getInstance().doTask(activity, QCTask.Func.QuickLogin, taskParams, QCTask.Func.QuickLogin);
                        break;
                    }
                    case JiYanImpl.Status_Cancel:
                        break;
                    case JiYanImpl.Status_FailHint:
                        // Shows "msg(code)", e.g. msg "x" and code "10001" give "x(10001)"; the
                        // platform gets no failure callback on this path.
                        if (jsonParams != null) {
                            try {
                                String msg = String.format(Locale.getDefault(),
                                        "%s(%s)",
                                        jsonParams.getString("msg"), jsonParams.getString("code"));
                                CtxUtil.showToast(msg);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        break;
                    case JiYanImpl.Status_Fail:
                    // Any status not listed above is handled as a failure.
                    default:
                        onLoginFailed(activity, jsonParams);
                        break;
                }
            }
        });
    }

    @Override
    public void setIsActivityClose() {
        if (mImpl == null) {
            return;
        }
        ((JiYanImpl) mImpl).setIsActivityShow(false);
    }

    /**
     * 登录失败时调用，记录日志并转到普通登录界面
     * @param activity 当前的 Activity
     * @param jsonParams 回调结果参数
     */
    private void onLoginFailed(final Activity activity, JSONObject jsonParams) {
        // A code other than "0" opens the normal login screen and returns without a platform
        // callback; a null params object, a missing code, a code of "0" or an exception all fall
        // through to the failed-login callback.
        if (jsonParams != null) {
            try {
                QCSdkToolkit.logBugly("error", jsonParams.toString());

                // getString turns a numeric value into text, so the int 9000 set by JiYanImpl
                // reads as "9000" and takes the normal-login path.
                final String code = jsonParams.getString("code");
                if (!"0".equals(code)) {
                    CtxUtil.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Prefers the activity now in front and falls back to the one
                                // login was called with.
                                Activity currActivity = ActivityUtil.getCurrActivity();
                                if (currActivity == null) {
                                    currActivity = activity;
                                }

                                ActivityUtil.startBaseActivity(currActivity, new Intent(currActivity, NormalLoginActivity.class), 0);

                                String msg = String.format(Locale.getDefault(),
                                        "%s(%s)",
                                        activity.getString(R.string.qc_err_hint_quick_login_error), code);
                                CtxUtil.showToast(msg);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        QCPlatformEx.getInstance().callback(SDKPubConst.FuncLogin, SDKPubConst.ResultFailed, "{}");
    }

    /**
     * 检查权限
     * @param activity 当前的 Activity
     * @return 是否具有权限
     */
    private static boolean checkPermission(Activity activity) {
        // Below API 23 permissions are granted at install time, so no runtime check is needed.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            return true;
        }

        if (isChecking) {
            Log.w(TAG, "Check permission for twice, maybe you haven't call onRequestPermissionResult()");
        }

        return activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 申请权限
     * @param activity 当前的 Activity
     */
    private static void requestPermission(Activity activity) {
        isChecking = true;
        // The result comes back through the host activity, which has to forward it to
        // onRequestPermissionsResult.
        activity.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, SDKPubConst.RC_LoginPermission);
    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == SDKPubConst.RC_LoginPermission) {
            isChecking = false;
            boolean isGranted = false;
            // permissions and grantResults are parallel arrays, so idx matches a permission to its
            // result.
            for (int idx = 0; idx < permissions.length; ++idx) {
                if (permissions[idx].equals(Manifest.permission.READ_PHONE_STATE)) {
                    if (grantResults[idx] == PackageManager.PERMISSION_GRANTED) {
                        isGranted = true;
                        break;
                    }
                }
            }

            if (isGranted) {
                login(activity);
            }
            else {
                // When the user denies the permission a toast is shown and the platform gets no
                // login callback.
                CtxUtil.showToast(R.string.qc_err_hint_login_phone_state_permission_required, true);
            }
        }
    }

    @Override
    public String getLoginChannelName() {
        return "jiyan";
    }
}
