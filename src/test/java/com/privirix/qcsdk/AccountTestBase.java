package com.privirix.qcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.privirix.qcsdk.util.QCLog;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Logs a user in as a game does, and reads what the SDK hands back beyond the game's four methods. */
public abstract class AccountTestBase extends SdkTestBase {
    protected static final String PHONE = "13800001111", PWD = "pass123";

    @Before
    public void enableSdkLog() {
        QCLog.enableLog();   // callback types without a game method (4, 26) are only logged
    }

    /** A verified adult with a password account logs in (the game starts without auto login). */
    protected void loginAdult() throws Exception {
        server.createAccount(PHONE, PWD);
        server.setRealName(PHONE, "张三", "11010519491231002X");
        startGame("{\"login_after_init\":false}");
        agree();
        QCAccountManager.getInstance().pwdLogin(game, PHONE, PWD);
        waitUntil("login", () -> game.login.size() == 1);
        assertEquals(0, game.login.get(0).getInt("result"));
    }

    /** The game allows guests (mode 2): after the agreement a guest is created and logged in. */
    protected void loginGuest(String params) throws Exception {
        startGame(params);
        agree();
        waitUntil("guest login", () -> game.login.size() == 1);
        assertEquals(0, game.login.get(0).getInt("result"));
    }

    /** Every callback of this type that QCPlatformEx sent, as logged. */
    protected static List<JSONObject> sdkCallbacks(int type) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("QCPlatformEx")) {
            if (item.msg.startsWith("callback: ")) {
                JSONObject json = new JSONObject(item.msg.substring(10));
                if (json.getInt("request") == type) {
                    out.add(json);
                }
            }
        }
        return out;
    }

    /** Waits for the n-th callback of this type and returns it. */
    protected static JSONObject awaitCallback(int type, int n) throws Exception {
        waitUntil("callback " + type, () -> sdkCallbacks(type).size() >= n);
        return sdkCallbacks(type).get(n - 1);
    }

    protected static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /** Taps the view that shows this text (for buttons without an id). */
    protected static void tapText(Activity screen, int textRes) {
        View view = find(screen.getWindow().getDecorView(), screen.getString(textRes));
        if (view == null || !view.performClick()) {
            fail("no tappable " + screen.getString(textRes));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Waits for an SDK dialog (QCAlertDialog) and taps one of its buttons. */
    protected static void tapDialog(int buttonId) throws Exception {
        waitUntil("dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
