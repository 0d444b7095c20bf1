// Stand-in for the carrier one-click login SDK (a device and sign-in service that can't run here).
// The carrier comes from the device's SIM operator and the phone number from its line number; no
// SIM of a known carrier means no one-click login. The carrier's login page is the user's part: no
// screen is shown, startLoginActivity keeps the callback and a test plays the user through
// clickOneClickLogin / clickClose.
package com.xuanwu.jiyansdk;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.xuanwu.jiyansdk.ui.LoginActivityCallback;
import com.xuanwu.jiyansdk.utils.CompletionCallback;
import com.xuanwu.jiyansdk.utils.JiYanException;
import com.xuanwu.jiyansdk.utils.NetworkInfo;
import com.xuanwu.jiyansdk.utils.OperatorType;

public class AuthHelper {
    /** Error code of initJiYanSDK when there is no SIM of a known carrier. */
    public static final String ERR_NO_CARRIER = "20001";

    private static Context sContext;
    private static LoginActivityCallback sLoginCallback;

    /**
     * Keeps the app context and answers through cb right away: the carrier name as result when a
     * SIM of a known carrier is present, otherwise an error with code ERR_NO_CARRIER.
     */
    public static void initJiYanSDK(Context context, CompletionCallback cb) {
        synchronized (AuthHelper.class) {
            sContext = context.getApplicationContext();
        }
        OperatorType op = NetworkInfo.getOperatorType();
        if (op == OperatorType.CMCC || op == OperatorType.CUCC || op == OperatorType.CTCC) {
            cb.handler(OperatorType.getString(op), null);
        } else {
            cb.handler(null, new JiYanException(ERR_NO_CARRIER, "未检测到可用的运营商SIM卡",
                    "operator: " + OperatorType.getString(op)));
        }
    }

    /** "Shows" the login page: keeps cb until the page is closed. config is not used. */
    public static synchronized void startLoginActivity(Activity activity, Object config, LoginActivityCallback cb) {
        sLoginCallback = cb;
    }

    public static synchronized void closeLoginActivity() {
        sLoginCallback = null;
    }

    /** The app context given to initJiYanSDK, or null before it. */
    public static synchronized Context getContext() {
        return sContext;
    }

    /** The device's line number, "" when unknown. */
    static String getLineNumber() {
        Context ctx = getContext();
        TelephonyManager tm = ctx == null ? null : (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        String phone = tm == null ? null : tm.getLine1Number();
        return phone == null ? "" : phone;
    }

    /** Test-facing: whether the login page is showing (started and not closed). */
    public static synchronized boolean isLoginActivityShowing() {
        return sLoginCallback != null;
    }

    /**
     * Test-facing, plays the user: taps the one-click login button. The page hands on the token
     * "carrier:lineNumber" (carrier as OperatorType.getString); it stays open until
     * closeLoginActivity.
     */
    public static void clickOneClickLogin() {
        showingCallback().oneClickLoginCompletion(
                OperatorType.getString(NetworkInfo.getOperatorType()) + ":" + getLineNumber());
    }

    /** Test-facing, plays the user: taps the page's close button; the page closes. */
    public static void clickClose() {
        LoginActivityCallback cb = showingCallback();
        closeLoginActivity();
        cb.clickedCloseButton();
    }


    private static synchronized LoginActivityCallback showingCallback() {
        if (sLoginCallback == null) {
            throw new IllegalStateException("login page is not showing");
        }
        return sLoginCallback;
    }
}
