/*
 * Base of every SDK test under Robolectric: each test gets a fresh AccountServer and a Game
 * activity that records the SDK's messages, then drives screens as a user would. Work ends on the
 * main looper and on threads that talk to the server, so waitUntil and settle alternate idling the
 * looper with short sleeps. Helpers that read the started-activity queue consume what they pass
 * over. Callbacks with no game method are read back from QCPlatformEx log lines. The usual order
 * is startGame, agree, a login helper, then the test's own steps.
 */
package com.privirix.qcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.privirix.qcsdk.activity.NormalLoginActivity;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.SDKPubConst;
import com.privirix.qcsdk.misc.QCAccountDesc;
import com.privirix.qcsdk.misc.QCSDKCallback;
import com.privirix.qcsdk.service.HeartBeatDelegate;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.QCLog;
import com.privirix.stub.server.AccountServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Starts the stand-in server and a game Activity, and drives the SDK as a game and a user do. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    /**
     * PWD is the password every account created here gets; PHONE and ADULT_ID serve pwdLoginAdult
     * and the tests.
     */
    protected static final String PHONE = "13800001111", PWD = "pass123", ADULT_ID = "11010519491231002X";
    /** Game params with no guest and no one-click button: login() opens NormalLoginActivity itself. */
    protected static final String SCREENS = "{\"guest_mode\":0,\"yj_switch\":false}";
    /**
     * server is replaced in startServer and game in startGame, for each test.
     */
    protected AccountServer server;
    protected Game game;

    /** The game: it records every message the SDK hands back. */
    public static class Game extends Activity implements QCSDKCallback {
        /**
         * Each list keeps parsed messages in arrival order, so index 0 is the first call.
         */
        public final List<JSONObject> login = new ArrayList<>(), logout = new ArrayList<>(),
                bind = new ArrayList<>(), realName = new ArrayList<>();

        private static void add(List<JSONObject> to, String message) {
            try {
                to.add(new JSONObject(message));
            } catch (Exception e) {
                // A message that is not JSON fails the test with its raw text instead of being
                // dropped.
                throw new AssertionError(message, e);
            }
        }
        @Override public void logoutCallback(String m) { add(logout, m); }
        @Override public void loginCallback(String m) { add(login, m); }
        @Override public void bindAccountCallback(String m) { add(bind, m); }
        @Override public void realNameCallback(String m) { add(realName, m); }
    }

    @Before
    public void startServer() throws Exception {
        // The current account and open activities are reached statically and survive a test, so
        // they are cleared before the new server starts.
        QCAccountDesc.getCurrAcct().reset();
        ActivityUtil.finishAllActivities();
        server = AccountServer.start();
        QCLog.enableLog();   // callback types without a game method (4, 22, 26, 27, ...) are only logged
        HeartBeatDelegate.getInstance().stopService(app());   // a heartbeat an earlier test left running
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper and waits for the server's replies until the condition holds. */
    protected static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        // The 15000 ms deadline is checked after the condition, so a condition that turns true on
        // the last idle still passes; each round idles the main looper, then sleeps 20 ms while
        // server threads answer.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /**
     * Ten rounds of idle and a 30 ms sleep, about 300 ms, for steps with nothing to wait on, such
     * as a dialog appearing or a click's follow-up work.
     */
    protected static void settle() throws Exception {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
    }

    /** The game starts and calls initSDK with its params. */
    protected Game startGame(String params) throws Exception {
        // setup takes the activity through create, start and resume before initSDK gets it; the
        // idle then runs what initSDK posted.
        game = Robolectric.buildActivity(Game.class).setup().get();
        QCPlatform.initSDK(game, params, game);
        shadowOf(Looper.getMainLooper()).idle();
        return game;
    }

    /** The user agrees to the agreement dialog and grants what it asks for. */
    protected void agree() throws Exception {
        // Both the fragment and its dialog must exist before the button can be found.
        waitUntil("agreement", () -> agreement() != null && agreement().getDialog() != null);
        DialogFragment dialog = agreement();
        dialog.getDialog().findViewById(R.id.btn_welcome_ok).performClick();
        // A permission request shows up as a started activity; with none the grant step is
        // skipped, otherwise the result goes to the fragment under RC_WelcomePermission with all
        // permissions granted.
        Intent ask = shadowOf(app()).getNextStartedActivity();
        if (ask != null) {
            String[] asked = ask.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
            shadowOf(app()).grantPermissions(asked);
            dialog.onRequestPermissionsResult(SDKPubConst.RC_WelcomePermission, asked, new int[asked.length]);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected DialogFragment agreement() {
        return (DialogFragment) game.getFragmentManager().findFragmentByTag("WelcomeFragmentDialog");
    }

    /** Creates the next screen that the SDK started, as the system would. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T nextScreen(Class<T> type) throws Exception {
        // The one-element array lets the lambda hand back the intent it found.
        final Intent[] intent = new Intent[1];
        waitUntil("screen " + type.getSimpleName(), () -> {
            Intent i = shadowOf(app()).getNextStartedActivity();
            // Intents for other classes, or with no component such as links, are consumed and
            // dropped on the way, so a later nextIntent won't see them.
            while (i != null && (i.getComponent() == null
                    || !i.getComponent().getClassName().equals(type.getName()))) {
                i = shadowOf(app()).getNextStartedActivity();
            }
            intent[0] = i;
            return i != null;
        });
        // The screen is built from the SDK's own intent, so its extras reach it.
        return Robolectric.buildActivity(type, intent[0]).setup().get();
    }

    protected static void tap(Activity screen, int id) {
        View view = screen.findViewById(id);
        if (view == null) {
            fail("no view " + id + " on " + screen);
        }
        // performClick returns false when no listener is set, which fails with the view's resource
        // name.
        if (!view.performClick()) {
            fail("view " + screen.getResources().getResourceEntryName(id) + " has no click handler");
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Every callback of this type that QCPlatformEx sent, as logged. */
    protected static List<JSONObject> callbacks(int type) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        // Lines of the form "callback: " plus JSON are parsed, skipping that 10-character prefix;
        // the whole log is scanned on every call, so counts only grow during a test.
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
        waitUntil("callback " + type, () -> callbacks(type).size() >= n);
        // n is 1-based: n = 2 waits for two callbacks of the type and returns index 1.
        return callbacks(type).get(n - 1);
    }

    /** The game starts with the login screen (no guest, no one-click) and the user agrees. */
    protected NormalLoginActivity loginScreen() throws Exception {
        startGame(SCREENS);
        agree();
        return nextScreen(NormalLoginActivity.class);
    }

    /** The player (verified when idNumber is given) logs in with a password on the login screen; returns the token. */
    protected String loginOnScreen(String phone, String idNumber) throws Exception {
        server.createAccount(phone, PWD);
        // With a null idNumber the account stays unverified.
        if (idNumber != null) {
            server.setRealName(phone, "张三", idNumber);
        }
        server.setConfig("is_identify", false);
        submit(loginScreen(), phone, PWD);
        waitUntil("login", () -> game.login.size() == 1);
        assertSuccess(game.login.get(0));
        String jwt = QCAccountDesc.getCurrAcct().getJwt();
        // settle lets what the login started run before the test goes on.
        settle();
        return jwt;
    }

    /** A verified adult logs in through the API QCAccountManager.pwdLogin, no screen (no auto login at start). */
    protected void pwdLoginAdult() throws Exception {
        server.createAccount(PHONE, PWD);
        server.setRealName(PHONE, "张三", ADULT_ID);
        startGame("{\"login_after_init\":false}");
        agree();
        // pwdLogin gets the game activity directly, so no login screen is built.
        QCAccountManager.getInstance().pwdLogin(game, PHONE, PWD);
        waitUntil("login", () -> game.login.size() == 1);
        assertEquals(0, game.login.get(0).getInt("result"));
    }

    /** The game starts in guest mode 2 (params) and after the agreement logs its player in as a guest. */
    protected void loginGuest(String params) throws Exception {
        startGame(params);
        agree();
        waitUntil("guest login", () -> game.login.size() == 1);
        assertEquals(0, game.login.get(0).getInt("result"));
        // Empties the started-activity queue, so the test's own nextIntent or nextScreen sees only
        // what comes later.
        drainStarted();
    }

    static JSONObject assertSuccess(JSONObject callback) throws Exception {
        // The callback text is the failure message; a token or user id of 10 characters or fewer
        // fails.
        assertEquals(callback.toString(), 0, callback.getInt("result"));
        JSONObject account = callback.getJSONObject("message");
        assertTrue(account.getString("access_token").length() > 10);
        assertTrue(account.getString("user_id").length() > 10);
        return account;
    }

    /** Ticks the agreement box (its row carries the click handler). */
    static void accept(Activity screen) {
        ((View) screen.findViewById(R.id.check_box_protocol).getParent()).performClick();
    }

    /** Fills the login screen (account null keeps what is there), ticks the agreement and logs in. */
    static void submit(NormalLoginActivity screen, String account, String secure) {
        if (account != null) {
            type(screen, R.id.input_account, account);
        }
        type(screen, R.id.input_secure, secure);
        // Ticked only when clear, so a second submit on one screen doesn't click the row again.
        if (!((CheckBox) screen.findViewById(R.id.check_box_protocol)).isChecked()) {
            accept(screen);
        }
        tap(screen, R.id.btn_submit);
    }

    protected static void drainStarted() throws Exception {
        settle();
        // The loop body is empty: each call removes one started intent, until the queue is empty.
        while (shadowOf(app()).getNextStartedActivity() != null) {
            // screens and links opened so far
        }
    }

    /** The next screen or link the SDK started. */
    protected static Intent nextIntent() throws Exception {
        Intent[] next = new Intent[1];
        // The assignment inside the lambda both stores and tests the intent, so the first started
        // intent of any kind is returned.
        waitUntil("a started activity", () -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return next[0];
    }

    protected static void assertStarted(Class<?> screen) throws Exception {
        assertEquals(screen.getName(), nextIntent().getComponent().getClassName());
    }

    /** The next link the SDK opened (an ACTION_VIEW intent), as a string. */
    protected static String nextLink() throws Exception {
        Intent intent = nextIntent();
        // Fails when the next started intent is a screen rather than a link.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    protected static void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Taps the view that shows this text (for buttons and links without an id). */
    protected static void tapText(Activity screen, String text) {
        View view = find(screen.getWindow().getDecorView(), text);
        if (view == null || !view.performClick()) {
            fail("no tappable " + text);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static View find(View view, String text) {
        // contentEquals compares the shown CharSequence as is; the search is depth-first and
        // returns the first match in child order.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // For a view that is not a ViewGroup the loop condition fails at once, so leaves are never
        // cast.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Waits for the SDK's alert dialog (QCAlertDialog), taps one of its buttons and returns the dialog's text. */
    protected static String tapDialog(int buttonId) throws Exception {
        // Both checks are needed, since the latest dialog may already be dismissed.
        waitUntil("dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The text is read before the click, because the button may close the dialog; settle then
        // runs what the button started.
        String text = ((TextView) dialog.findViewById(R.id.content_text)).getText().toString();
        dialog.findViewById(buttonId).performClick();
        settle();
        return text;
    }
}
