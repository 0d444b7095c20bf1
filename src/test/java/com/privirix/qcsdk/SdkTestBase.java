package com.privirix.qcsdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.SDKPubConst;
import com.privirix.qcsdk.misc.QCAccountDesc;
import com.privirix.qcsdk.misc.QCSDKCallback;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.stub.server.AccountServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Starts the stand-in server and a game Activity, and drives the SDK as a game and a user do. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected AccountServer server;
    protected Game game;

    /** The game: it records every message the SDK hands back. */
    public static class Game extends Activity implements QCSDKCallback {
        public final List<JSONObject> login = new ArrayList<>(), logout = new ArrayList<>(),
                bind = new ArrayList<>(), realName = new ArrayList<>();

        private static void add(List<JSONObject> to, String message) {
            try {
                to.add(new JSONObject(message));
            } catch (Exception e) {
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
        QCAccountDesc.getCurrAcct().reset();
        ActivityUtil.finishAllActivities();
        server = AccountServer.start();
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

    protected static void settle() throws Exception {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
    }

    /** The game starts and calls initSDK with its params. */
    protected Game startGame(String params) throws Exception {
        game = Robolectric.buildActivity(Game.class).setup().get();
        QCPlatform.initSDK(game, params, game);
        shadowOf(Looper.getMainLooper()).idle();
        return game;
    }

    /** The user agrees to the agreement dialog and grants what it asks for. */
    protected void agree() throws Exception {
        waitUntil("agreement", () -> agreement() != null && agreement().getDialog() != null);
        DialogFragment dialog = agreement();
        dialog.getDialog().findViewById(R.id.btn_welcome_ok).performClick();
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
        final Intent[] intent = new Intent[1];
        waitUntil("screen " + type.getSimpleName(), () -> {
            Intent i = shadowOf(app()).getNextStartedActivity();
            while (i != null && (i.getComponent() == null
                    || !i.getComponent().getClassName().equals(type.getName()))) {
                i = shadowOf(app()).getNextStartedActivity();
            }
            intent[0] = i;
            return i != null;
        });
        return Robolectric.buildActivity(type, intent[0]).setup().get();
    }

    protected static void tap(Activity screen, int id) {
        View view = screen.findViewById(id);
        if (view == null) {
            fail("no view " + id + " on " + screen);
        }
        if (!view.performClick()) {
            fail("view " + screen.getResources().getResourceEntryName(id) + " has no click handler");
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
