/*
 * Exercises every login route through the SDK's real screens: password, SMS code, registration,
 * the cached-account drop list, guest reuse, the carrier's one-click page and a password reset,
 * plus the login screen's input checks. Each test counts game.login callbacks, and awaitLogin(n)
 * returns the nth, so a second login in one test waits for the second callback rather than
 * re-reading the first. Before each test resetLogin reloads the cached accounts and sets
 * is_identify false. sim points the one-click plug-in at a chosen device.
 */
package com.privirix.qcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;

import com.privirix.qcsdk.activity.ChangePasswordActivity;
import com.privirix.qcsdk.activity.HomeActivity;
import com.privirix.qcsdk.activity.NormalLoginActivity;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.RegisterActivity;
import com.privirix.qcsdk.misc.QCAccountDesc;
import com.xuanwu.jiyansdk.AuthHelper;
import com.xuanwu.jiyansdk.utils.CompletionCallback;
import com.xuanwu.jiyansdk.utils.JiYanException;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Login: every way in, and the input rules of the login screen. */
public class LoginTest extends SdkTestBase {
    @Before
    public void resetLogin() {
        QCAccountManager.getInstance().loadCacheAccountList(app());   // drops the list an earlier test left
        server.setConfig("is_identify", false);
    }

    /**
     * n counts from 1 and the wait accepts more than n callbacks, so the result is callback n even
     * if later ones have arrived.
     */
    JSONObject awaitLogin(int n) throws Exception {
        waitUntil("login callback " + n, () -> game.login.size() >= n);
        return game.login.get(n - 1);
    }

    /** Requests an SMS code on the screen and returns the new code the server sent. */
    String requestCode(Activity screen, String phone) throws Exception {
        String before = server.lastSmsCode(phone);
        tap(screen, R.id.btn_request_security_code);
        // Comparing with the code seen before keeps a second request for the same phone from
        // returning the old code.
        waitUntil("sms code", () -> server.lastSmsCode(phone) != null && !server.lastSmsCode(phone).equals(before));
        return server.lastSmsCode(phone);
    }

    void logout() throws Exception {
        // The count is taken before logging out so only a new logout callback ends the wait.
        int n = game.logout.size();
        QCPlatform.getInstance().logout();
        waitUntil("logout callback", () -> game.logout.size() > n);
    }

    @Test
    public void passwordLoginThenSilentLoginOnNextStart() throws Exception {
        server.createAccount(PHONE, PWD);
        server.setRealName(PHONE, "张三", ADULT_ID);
        submit(loginScreen(), PHONE, PWD);
        String userId = assertSuccess(awaitLogin(1)).getString("user_id");

        // The game starts again (a new process): the stored session logs in with no screen.
        QCAccountDesc.getCurrAcct().reset();
        startGame(SCREENS);
        assertEquals(userId, assertSuccess(awaitLogin(1)).getString("user_id"));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void registerFromLoginScreenThenLoginByPasswordAndByCode() throws Exception {
        NormalLoginActivity login = loginScreen();
        tapText(login, app().getString(R.string.qc_register_account));
        RegisterActivity register = nextScreen(RegisterActivity.class);
        type(register, R.id.input_account, PHONE);
        type(register, R.id.input_security_code, requestCode(register, PHONE));
        type(register, R.id.input_password, PWD);
        type(register, R.id.input_password_verify, PWD);
        accept(register);
        tap(register, R.id.btn_submit);
        // Registration ends by finishing the register screen with a result.
        waitUntil("registered", register::isFinishing);
        // Robolectric does not pass results between activities, so the register screen's result is
        // handed to the login screen by hand, which fills in the new phone.
        shadowOf(login).receiveResult(register.getIntent(), shadowOf(register).getResultCode(),
                shadowOf(register).getResultIntent());
        assertEquals(PHONE, text(login, R.id.input_account));

        // A null account leaves the filled-in phone in place.
        submit(login, null, PWD);
        String userId = assertSuccess(awaitLogin(1)).getString("user_id");

        logout();
        QCPlatform.getInstance().login("");
        NormalLoginActivity again = nextScreen(NormalLoginActivity.class);
        // The same account signs in again in code mode and must keep its user id.
        tap(again, R.id.btn_switch_code_login);
        submit(again, PHONE, requestCode(again, PHONE));
        assertEquals(userId, assertSuccess(awaitLogin(2)).getString("user_id"));
    }

    @Test
    public void cachedAccountDropListPicksAndDeletes() throws Exception {
        String other = "13900139000";
        server.createAccount(PHONE, PWD);
        server.createAccount(other, "other123");
        submit(loginScreen(), PHONE, PWD);
        assertSuccess(awaitLogin(1));
        logout();
        QCPlatform.getInstance().login("");
        submit(nextScreen(NormalLoginActivity.class), other, "other123");
        assertSuccess(awaitLogin(2));
        logout();

        QCPlatform.getInstance().login("");
        NormalLoginActivity login = nextScreen(NormalLoginActivity.class);
        assertEquals(other, text(login, R.id.input_account));   // the newest account is filled in
        tap(login, R.id.account_spinner);
        ListView list = (ListView) shadowOf(app()).getLatestPopupWindow().getContentView();
        // Both logged-in accounts are cached; row 1 is the older one, and picking it fills the
        // account and its cached password.
        assertEquals(2, list.getAdapter().getCount());
        list.getAdapter().getView(1, null, list).findViewById(R.id.itemAccount).performClick();
        assertEquals(PHONE, text(login, R.id.input_account));
        assertEquals(PWD, text(login, R.id.input_secure));

        tap(login, R.id.account_spinner);
        // Deleting row 0, the newest, leaves only the first phone in the list.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btnDeleteItem).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(PHONE, list.getAdapter().getItem(0));
        QCAccountManager.getInstance().loadCacheAccountList(app());   // the deletion is stored
        assertEquals(1, QCAccountManager.getInstance().getCacheAccountListSize());

        // The remaining cached account still logs in, as the third callback.
        submit(login, null, PWD);
        assertSuccess(awaitLogin(3));
        QCAccountManager.getInstance().clearCachedLoginAccountList();
        QCAccountManager.getInstance().loadCacheAccountList(app());   // the cleared list is stored
        assertEquals(0, QCAccountManager.getInstance().getCacheAccountListSize());
    }

    /** Code mode: no cached password in the code field, typed input kept on rotation, a dead network reported. */
    @Test
    public void codeLoginKeepsTypedInputAndReportsNetworkFailure() throws Exception {
        String other = "13900139000";
        server.createAccount(PHONE, PWD);
        server.createAccount(other, PWD);
        submit(loginScreen(), PHONE, PWD);
        assertSuccess(awaitLogin(1));
        logout();

        // The login screen is built directly in code mode through the mode extra.
        NormalLoginActivity login = Robolectric.buildActivity(NormalLoginActivity.class, new Intent(app(),
                NormalLoginActivity.class).putExtra("mode", NormalLoginActivity.ModeCode)).setup().get();
        assertEquals(PHONE, text(login, R.id.input_account));
        assertEquals("", text(login, R.id.input_secure));
        type(login, R.id.input_account, other);
        String code = requestCode(login, other);
        type(login, R.id.input_secure, code);
        // A configuration change delivered to the live activity must not clear either typed field.
        login.onConfigurationChanged(new Configuration(login.getResources().getConfiguration()));
        assertEquals(other, text(login, R.id.input_account));
        assertEquals(code, text(login, R.id.input_secure));

        server.stop();
        submit(login, null, code);
        // With the server stopped the code login ends in result -2.
        assertEquals(-2, awaitLogin(2).getInt("result"));
    }

    @Test
    public void guestModeTwoLogsInAloneAndHomeGuestButtonReusesTheGuest() throws Exception {
        startGame("{\"guest_mode\":2}");
        agree();
        String guest = assertSuccess(awaitLogin(1)).getString("user_id");
        // Guest mode 2 logs in without any screen once the agreement is accepted, and account type
        // 2 marks the guest.
        assertEquals(2, QCAccountDesc.getCurrAcct().getAcctType());

        logout();   // after a logout even guest mode 2 shows the screens
        QCPlatform.getInstance().login("");
        HomeActivity home = nextScreen(HomeActivity.class);
        assertEquals(View.VISIBLE, home.findViewById(R.id.btn_guest_login).getVisibility());
        tap(home, R.id.btn_guest_login);
        // The home screen's guest button reuses the same guest user id.
        assertEquals(guest, assertSuccess(awaitLogin(2)).getString("user_id"));
    }

    /** Puts a SIM (operator "" = none) in the device and points the carrier stand-in at this device. */
    static void sim(String operator, String number) {
        TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setSimOperator(operator);
        shadowOf(tm).setLine1Number(number);
        // The plug-ins are set up once per process; this JVM's earlier tests had other devices.
        AuthHelper.closeLoginActivity();
        // The plug-in's completion result is ignored.
        AuthHelper.initJiYanSDK(app(), new CompletionCallback() {
            @Override
            public <T> void handler(T result, JiYanException error) {
            }
        });
    }

    @Test
    public void oneClickLoginOnTheCarrierPage() throws Exception {
        sim("46000", "13700137000");
        startGame("{}");
        agree();
        HomeActivity home = nextScreen(HomeActivity.class);
        // With a SIM present the home screen shows the one-click button.
        assertEquals(View.VISIBLE, home.findViewById(R.id.btn_quick_login).getVisibility());
        tap(home, R.id.btn_quick_login);
        waitUntil("carrier page", AuthHelper::isLoginActivityShowing);
        // The one-click tap is made on the carrier page itself, and the resulting login is
        // recorded as LOGIN_TYPE_QUICK.
        AuthHelper.clickOneClickLogin();
        assertSuccess(awaitLogin(1));
        assertEquals(QCAccountManager.LOGIN_TYPE_QUICK,
                QCAccountDesc.getCurrAcct().getLoginType());
    }

    @Test
    public void oneClickWithoutSimFallsBackToLoginScreen() throws Exception {
        // An empty operator and number leave the device without a usable SIM.
        sim("", "");
        startGame("{}");
        agree();
        tap(nextScreen(HomeActivity.class), R.id.btn_quick_login);
        // One-click falls back to the normal login screen with a toast that starts with the
        // quick-login error text, and no login callback is sent.
        nextScreen(NormalLoginActivity.class);
        assertTrue(latestToast(), latestToast().startsWith(app().getString(R.string.qc_err_hint_quick_login_error)));
        assertTrue(game.login.isEmpty());
    }

    @Test
    public void forgottenPasswordIsResetFromLoginScreen() throws Exception {
        server.createAccount(PHONE, "oldpass1");
        tap(loginScreen(), R.id.btn_chg_pwd);
        ChangePasswordActivity change = nextScreen(ChangePasswordActivity.class);
        type(change, R.id.input_account, PHONE);
        type(change, R.id.input_security_code, requestCode(change, PHONE));
        type(change, R.id.input_password, PWD);
        type(change, R.id.input_password_verify, PWD);
        tap(change, R.id.btn_submit);
        // Confirming the dialog sends one logout callback, after which the new password opens the
        // account.
        tapDialog(R.id.btn_confirm);
        waitUntil("logout", () -> game.logout.size() == 1);

        QCPlatform.getInstance().login("");
        submit(nextScreen(NormalLoginActivity.class), PHONE, PWD);
        assertSuccess(awaitLogin(1));
    }

    @Test
    public void loginScreenRefusesBadInputWithToasts() throws Exception {
        NormalLoginActivity login = loginScreen();
        type(login, R.id.input_account, PHONE);
        type(login, R.id.input_secure, PWD);
        tap(login, R.id.btn_submit);
        // The bare tap leaves the protocol unaccepted, so that is the first refusal.
        assertEquals(app().getString(R.string.qc_accept_protocol), latestToast());
        // The submit calls get past the protocol check, so their toasts report the account and
        // password rules instead.
        submit(login, "abc", PWD);
        assertEquals(app().getString(R.string.qc_err_hint_acct_format_illegal), latestToast());
        submit(login, PHONE, "12");
        assertEquals(app().getString(R.string.qc_err_hint_pwd_format_illegal), latestToast());

        tap(login, R.id.btn_switch_code_login);
        type(login, R.id.input_account, "abc");
        tap(login, R.id.btn_request_security_code);
        assertEquals(app().getString(R.string.qc_err_hint_acct_format_illegal), latestToast());
        // An empty code is refused before any request.
        submit(login, PHONE, "");
        assertEquals(app().getString(R.string.qc_err_hint_input_code), latestToast());
        settle();
        // After pending work settles, no code has been sent and no login callback has arrived.
        assertNull(server.lastSmsCode(PHONE));
        assertTrue(game.login.isEmpty());
    }
}
