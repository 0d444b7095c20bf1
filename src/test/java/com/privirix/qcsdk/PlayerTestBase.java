package com.privirix.qcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.privirix.qcsdk.activity.NormalLoginActivity;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.service.HeartBeatDelegate;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * A debuggable game (so the SDK logs every callback, also those without a method on
 * QCSDKCallback) and a player who signs in the way a user does.
 */
public abstract class PlayerTestBase extends SdkTestBase {
    static final String PWD = "secret88", ADULT_ID = "11010519491231002X";

    @Before
    public void debuggableGame() {
        app().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        HeartBeatDelegate.getInstance().stopService(app());
    }

    /** The player (verified when idNumber is given) logs in with a password on the login screen. */
    protected void login(String phone, String idNumber) throws Exception {
        server.createAccount(phone, PWD);
        if (idNumber != null) {
            server.setRealName(phone, "张三", idNumber);
        }
        server.setConfig("is_identify", false);
        startGame("{\"yj_switch\":false}");   // no one-click login: straight to the login screen
        agree();
        NormalLoginActivity screen = nextScreen(NormalLoginActivity.class);
        type(screen, R.id.input_account, phone);
        type(screen, R.id.input_secure, PWD);
        ((View) screen.findViewById(R.id.check_box_protocol).getParent()).performClick();
        tap(screen, R.id.btn_submit);
        waitUntil("login", () -> !game.login.isEmpty());
        assertEquals(0, game.login.get(0).getInt("result"));
        drainStarted();
    }

    /** A game in guest mode 2 logs its player in as a guest after the agreement. */
    protected void loginGuest() throws Exception {
        startGame("{\"guest_mode\":2}");
        agree();
        waitUntil("guest login", () -> !game.login.isEmpty());
        assertEquals(0, game.login.get(0).getInt("result"));
        drainStarted();
    }

    protected static void drainStarted() throws Exception {
        settle();
        while (shadowOf(app()).getNextStartedActivity() != null) {
            // screens and links opened so far
        }
    }

    /** The next screen or link the SDK started. */
    protected static Intent nextIntent() throws Exception {
        Intent[] next = new Intent[1];
        waitUntil("a started activity", () -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return next[0];
    }

    protected static void assertStarted(Class<?> screen) throws Exception {
        assertEquals(screen.getName(), nextIntent().getComponent().getClassName());
    }

    /** The next link the SDK opened (an ACTION_VIEW intent), as a string. */
    protected static String nextLink() throws Exception {
        Intent intent = nextIntent();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    protected static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** The callbacks of this type the SDK has made so far, as logged by QCPlatformEx. */
    protected static List<JSONObject> callbacks(int type) throws Exception {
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

    /** The text of the SDK's latest alert dialog. */
    protected static String alertText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.content_text)).getText().toString();
    }

    /** The user presses the confirm button of the SDK's latest alert dialog. */
    protected static String confirmAlert() throws Exception {
        waitUntil("alert", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        String text = alertText();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
        settle();
        return text;
    }

    /** Taps the view that shows this text (for buttons without an id). */
    protected static void tapText(Activity screen, String text) {
        View view = find(screen.getWindow().getDecorView(), text);
        if (view == null || !view.performClick()) {
            fail("no button " + text);
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    protected static boolean shows(Activity screen, String text) {
        return find(screen.getWindow().getDecorView(), text) != null;
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
