/*
 * Builds these screens and services directly with Robolectric: the password LoginActivity,
 * BindSelectActivity for a guest, both agreement screens and both heartbeat services. Each test
 * seeds the account server, starts the game through SdkTestBase, drives views by id or by text,
 * and checks the game's recorded callbacks, the logged QCPlatformEx callbacks, persisted values or
 * the job scheduler.
 */
package com.privirix.qcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Bundle;

import com.privirix.qcsdk.activity.BindSelectActivity;
import com.privirix.qcsdk.activity.LoginActivity;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.RegisterActivity;
import com.privirix.qcsdk.activity.SDKPubConst;
import com.privirix.qcsdk.activity.WelcomeActivity;
import com.privirix.qcsdk.fragment.WelcomeFragmentDialog2;
import com.privirix.qcsdk.service.HeartBeatService;
import com.privirix.qcsdk.service.HeartJobService;
import com.privirix.qcsdk.util.PersistentUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

/** The screens and services from other versions, opened directly (nothing in this version routes to them). */
public class OtherVersionScreensTest extends SdkTestBase {

    /**
     * Types both fields and taps submit on the same screen object, then returns it so the caller
     * can check isFinishing at once; a second call types over the earlier input.
     */
    private static LoginActivity signIn(LoginActivity screen, String account, String password) {
        type(screen, R.id.input_account, account);
        type(screen, R.id.input_password, password);
        tap(screen, R.id.btnSubmit);
        return screen;
    }

    @Test
    public void loginActivityLogsIn() throws Exception {
        server.createAccount("13800000031", PWD);
        server.setRealName("13800000031", "张三", ADULT_ID);
        startGame("{\"login_after_init\":false}");
        agree();
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A one-character password is refused on the screen itself: it stays open and shows the
        // format toast, and only the right password finishes it.
        assertFalse(signIn(screen, "13800000031", "1").isFinishing());
        assertEquals(app().getString(R.string.qc_err_hint_pwd_format_illegal), latestToast());
        assertTrue(signIn(screen, "13800000031", PWD).isFinishing());
        // The login answer comes from the server asynchronously, so the game's list is polled.
        waitUntil("login", () -> !game.login.isEmpty());
        assertEquals(0, game.login.get(0).getInt("result"));
    }

    /** BindSelectActivity leads a guest to LoginActivity in bind mode, or to registration for binding. */
    @Test
    public void bindSelectThenLoginActivityBindsTheGuest() throws Exception {
        server.createAccount("13800000032", PWD);
        // Guest mode 2 logs the player in as a guest after the agreement, which gives this test a
        // guest account to bind.
        loginGuest("{\"guest_mode\":2}");
        BindSelectActivity select = Robolectric.buildActivity(BindSelectActivity.class).setup().get();
        tapText(select, "注册账号");
        // The register choice is checked only through the intent it started, which carries
        // ModeBind under the "mode" extra.
        Intent register = nextIntent();
        assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
        assertEquals(RegisterActivity.ModeBind, register.getIntExtra("mode", 0));
        tapText(select, "去绑定已有账号");
        // The other choice starts LoginActivity, and its title shows the bind heading, so that
        // screen serves binding too.
        LoginActivity screen = nextScreen(LoginActivity.class);
        assertEquals("绑定账号", text(screen, R.id.labelTitle));
        assertTrue(signIn(screen, "13800000032", PWD).isFinishing());
        waitUntil("bind", () -> !game.bind.isEmpty());
        assertEquals(0, game.bind.get(0).getInt("result"));
        // A successful bind closes the selection screen as well as the login screen.
        assertTrue(select.isFinishing());
    }

    /** Agreeing on WelcomeActivity or WelcomeFragmentDialog2 stores the agreed versions. */
    @Test
    public void welcomeScreensRecordTheAgreement() throws Exception {
        startGame("{}");
        waitUntil("server config", () -> agreement() != null);
        Intent checkOnly = new Intent(app(), WelcomeActivity.class).putExtra("checkOnly", true);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, checkOnly).setup().get();
        tapText(welcome, "同意");
        // Agreeing asks for permissions; the test grants them and replays the result with zeroed
        // grant codes, each equal to PERMISSION_GRANTED, before checking that the screen finished.
        ShadowActivity.PermissionsRequest ask = shadowOf(welcome).getLastRequestedPermission();
        shadowOf(app()).grantPermissions(ask.requestedPermissions);
        welcome.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[ask.requestedPermissions.length]);
        assertTrue(welcome.isFinishing());
        assertEquals("1", PersistentUtil.getInstance().getPersistentValue("welcome_agree_privacy"));
        assertEquals(1, callbacks(SDKPubConst.FuncPrivacy).size());

        // Clearing the stored flag lets the next assertion show that the dialog writes it again by
        // itself.
        PersistentUtil.getInstance().setPersistentValue("welcome_agree_privacy", null);
        WelcomeFragmentDialog2 dialog = WelcomeFragmentDialog2.newInstance();
        Bundle args = new Bundle();
        args.putBoolean("checkOnly", true);
        dialog.setArguments(args);
        dialog.show(game.getFragmentManager(), "WelcomeFragmentDialog2");
        // settle runs the main looper several times, so the dialog is shown and its view exists
        // before the click.
        settle();
        dialog.getDialog().findViewById(R.id.btn_welcome_ok).performClick();
        settle();
        assertFalse(dialog.isAdded());
        assertEquals("1", PersistentUtil.getInstance().getPersistentValue("welcome_agree_privacy"));
        assertEquals(1, callbacks(SDKPubConst.FuncInit).size());
    }

    /** Both heartbeat services report the player's play time to the server (callback 26). */
    @Test
    public void heartbeatServicesReport() throws Exception {
        loginOnScreen("13800000033", ADULT_ID);
        // startCommand is what puts the service in the foreground, hence the notification check.
        ServiceController<HeartBeatService> beat = Robolectric.buildService(HeartBeatService.class).create().startCommand(0, 1);
        assertNotNull(shadowOf(beat.get()).getLastForegroundNotification());
        beat.get().onHeartBeat();   // the service's timer fires
        waitUntil("heartbeat", () -> callbacks(SDKPubConst.FuncReportHeart).size() == 1);
        beat.destroy();

        // callbacks() scans the whole log, so the job service's report is the second
        // FuncReportHeart entry, after the one from HeartBeatService.
        ServiceController<HeartJobService> job = Robolectric.buildService(HeartJobService.class).create();
        job.get().onStartJob(null);
        waitUntil("job heartbeat", () -> callbacks(SDKPubConst.FuncReportHeart).size() == 2);
        assertEquals(0, callbacks(SDKPubConst.FuncReportHeart).get(1).getInt("result"));
        assertTrue(shadowOf(job.get()).getIsJobFinished());
        job.destroy();
        assertNotNull(app().getSystemService(JobScheduler.class).getPendingJob(512));
    }
}
