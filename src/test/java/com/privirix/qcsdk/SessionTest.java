/*
 * Checks four ways a session ends: an explicit logout, a silent logout, a revocation seen by the
 * one-minute heartbeat, and a revocation found at the next start. The call helper reaches the test
 * server with a saved token the way another client would. That lets each test tell a token revoked
 * on the server from one only dropped on the device. The heartbeat is seen only through its log
 * lines, which beatReplies counts after the main looper is moved forward in one-minute steps.
 */
package com.privirix.qcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.activity.NormalLoginActivity;
import com.privirix.qcsdk.misc.QCAccountDesc;
import com.privirix.qcsdk.util.PersistentUtil;
import com.privirix.qcsdk.util.SQLiteHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/** Logout, silentLogout and the heartbeat, and what a revoked session leads to. */
public class SessionTest extends SdkTestBase {

    /** Calls the server with this token as another client would; returns the reply's code. */
    private static int call(HttpUtil.Method method, String path, String jwt) throws Exception {
        // The reply is read after sendHttpReqSync returns, so the callback must have run by then.
        // A 401 is read from the reply's code field, not reported through onError.
        final String[] body = new String[1];
        HttpUtil.sendHttpReqSync("https://sdk.vendor.example" + path, Collections.singletonMap("Authorization", "Bearer " + jwt),
                method == HttpUtil.Method.GET ? null : "{}", method, null, null, new HttpUtil.Callback() {
                    @Override
                    public void onSuccess(String reply) {
                        body[0] = reply;
                    }

                    @Override
                    public void onError(int code, String msg, Exception e) {
                        throw new AssertionError(msg, e);
                    }
                });
        return new JSONObject(body[0]).getInt("code");
    }

    @Test
    public void logoutRevokesTokenAndClearsSession() throws Exception {
        String jwt = loginOnScreen(PHONE, ADULT_ID);
        QCPlatform.getInstance().logout();
        // logout answers later, hence the wait; silentLogout below is checked at once.
        waitUntil("logout callback", () -> game.logout.size() == 1);
        assertEquals(0, game.logout.get(0).getInt("result"));
        assertNull(QCAccountDesc.getCurrAcct().getAuthString());
        // The server rejects the old token, so the logout revoked it there and not just on the
        // device.
        assertEquals(401, call(HttpUtil.Method.GET, "/v3/account/userinfo", jwt));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        settle();
        assertTrue(beatReplies().isEmpty());   // the heartbeat stopped with the session

        // After an explicit logout, login must show the login screen instead of reusing the stored
        // session.
        QCPlatform.getInstance().login("");   // no silent login after an explicit logout
        nextScreen(NormalLoginActivity.class);
    }

    @Test
    public void silentLogoutKeepsTheStoredSession() throws Exception {
        String jwt = loginOnScreen(PHONE, ADULT_ID);
        QCPlatform.getInstance().silentLogout();
        assertEquals(0, game.logout.get(0).getInt("result"));
        assertNull(QCAccountDesc.getCurrAcct().getAuthString());
        // The token still works on the server, so the next login succeeds silently and no screen
        // is started.
        assertEquals(200, call(HttpUtil.Method.GET, "/v3/account/userinfo", jwt));

        QCPlatform.getInstance().login("");
        waitUntil("silent login", () -> game.login.size() == 2);
        assertSuccess(game.login.get(1));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    /**
     * Counts successful heartbeat replies from the log; a 401 reply is also logged as onSuccess,
     * with the code inside its text.
     */
    private static List<String> beatReplies() {
        return ShadowLog.getLogsForTag("HeartBeatTask->HeartJobTask").stream()
                .map(item -> item.msg).filter(msg -> msg.startsWith("onSuccess():")).collect(Collectors.toList());
    }

    @Test
    public void heartbeatBeatsEveryMinuteAndEndsTheSessionOn401() throws Exception {
        String jwt = loginOnScreen(PHONE, ADULT_ID);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitUntil("first beat", () -> beatReplies().size() == 1);
        assertTrue(beatReplies().get(0), beatReplies().get(0).contains("\"code\":200"));

        // Ending the session from outside makes the next beat get 401. After that the SDK clears
        // the auth string and stores LOGIN_TYPE_LOGOUT.
        assertEquals(200, call(HttpUtil.Method.POST, "/v3/loginout", jwt));   // the session ends elsewhere
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitUntil("401 handled", () -> QCAccountDesc.getCurrAcct().getAuthString() == null);
        assertTrue(beatReplies().get(1).contains("\"code\":401"));
        assertEquals(String.valueOf(QCAccountManager.LOGIN_TYPE_LOGOUT),
                PersistentUtil.getInstance().getPersistentValue("last_login_type"));
        // Two more minutes add no beats, so the total stays at the two replies seen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120));
        settle();
        assertEquals(2, beatReplies().size());   // the heartbeat stopped
    }

    @Test
    public void expiredRevokedSessionAtNextStartLeadsToLoginScreen() throws Exception {
        String jwt = loginOnScreen(PHONE, ADULT_ID);
        assertEquals(200, call(HttpUtil.Method.POST, "/v3/loginout", jwt));
        // Time passes: the stored token expires, so the next start must refresh it.
        SQLiteHelper.getInstance(app()).execSQL("UPDATE qclogin SET token_expire=?", new Object[]{1});

        QCAccountDesc.getCurrAcct().reset();   // the game starts again (a new process)
        startGame(SCREENS);
        // With the refresh refused, the game gets one logout and a login result of -2 carrying
        // code 401. The next login then shows the login screen.
        waitUntil("login answer", () -> game.login.size() == 1 && game.logout.size() == 1);
        JSONObject answer = game.login.get(0);
        assertEquals(-2, answer.getInt("result"));
        assertEquals(401, answer.getJSONObject("message").getInt("code"));

        QCPlatform.getInstance().login("");
        nextScreen(NormalLoginActivity.class);
    }
}
