package com.privirix.qcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.privirix.qcsdk.activity.ChangePasswordActivity;
import com.privirix.qcsdk.activity.HomeActivity;
import com.privirix.qcsdk.activity.NormalLoginActivity;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.RegisterActivity;
import com.privirix.qcsdk.misc.QCAccountDesc;
import com.privirix.qcsdk.service.HeartBeatDelegate;
import com.xuanwu.jiyansdk.AuthHelper;
import com.xuanwu.jiyansdk.utils.CompletionCallback;
import com.xuanwu.jiyansdk.utils.JiYanException;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 3, login: every way in, and the input rules of the login screen. */
public class LoginJobTest extends SdkTestBase {
    /** Game params with no guest and no one-click button: login() opens NormalLoginActivity itself. */
    static final String SCREENS = "{\"guest_mode\":0,\"yj_switch\":false}";
    static final String PHONE = "13800138000", PWD = "secret12", ID = "11010519491231002X";

    @Before
    public void resetLogin() {
        HeartBeatDelegate.getInstance().stopService(app());
        QCAccountManager.getInstance().clearCachedLoginAccountList();
        server.setConfig("is_identify", false);
    }

    NormalLoginActivity loginScreen() throws Exception {
        startGame(SCREENS);
        agree();
        return nextScreen(NormalLoginActivity.class);
    }

    JSONObject awaitLogin(int n) throws Exception {
        waitUntil("login callback " + n, () -> game.login.size() >= n);
        return game.login.get(n - 1);
    }

    static JSONObject assertSuccess(JSONObject callback) throws Exception {
        assertEquals(callback.toString(), 0, callback.getInt("result"));
        JSONObject account = callback.getJSONObject("message");
        assertTrue(account.getString("access_token").length() > 10);
        assertTrue(account.getString("user_id").length() > 10);
        return account;
    }

    static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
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
        if (!((CheckBox) screen.findViewById(R.id.check_box_protocol)).isChecked()) {
            accept(screen);
        }
        tap(screen, R.id.btn_submit);
    }

    /** Taps the view that shows this text (links without an id). */
    static void tapText(Activity screen, int textId) {
        View view = find(screen.getWindow().getDecorView(), screen.getString(textId));
        assertNotNull(screen.getString(textId), view);
        assertTrue(view.performClick());
        shadowOf(Looper.getMainLooper()).idle();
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

    /** Requests an SMS code on the screen and returns the new code the server sent. */
    String requestCode(Activity screen, String phone) throws Exception {
        String before = server.lastSmsCode(phone);
        tap(screen, R.id.btn_request_security_code);
        waitUntil("sms code", () -> server.lastSmsCode(phone) != null && !server.lastSmsCode(phone).equals(before));
        return server.lastSmsCode(phone);
    }

    void logout() throws Exception {
        int n = game.logout.size();
        QCPlatform.getInstance().logout();
        waitUntil("logout callback", () -> game.logout.size() > n);
    }

    @Test
    public void passwordLoginThenSilentLoginOnNextStart() throws Exception {
        server.createAccount(PHONE, PWD);
        server.setRealName(PHONE, "张三", ID);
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
        tapText(login, R.string.qc_register_account);
        RegisterActivity register = nextScreen(RegisterActivity.class);
        type(register, R.id.input_account, PHONE);
        type(register, R.id.input_security_code, requestCode(register, PHONE));
        type(register, R.id.input_password, PWD);
        type(register, R.id.input_password_verify, PWD);
        accept(register);
        tap(register, R.id.btn_submit);
        waitUntil("registered", register::isFinishing);
        shadowOf(login).receiveResult(register.getIntent(), shadowOf(register).getResultCode(),
                shadowOf(register).getResultIntent());
        assertEquals(PHONE, text(login, R.id.input_account));

        submit(login, null, PWD);
        String userId = assertSuccess(awaitLogin(1)).getString("user_id");

        logout();
        QCPlatform.getInstance().login("");
        NormalLoginActivity again = nextScreen(NormalLoginActivity.class);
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
        assertEquals(2, list.getAdapter().getCount());
        list.getAdapter().getView(1, null, list).findViewById(R.id.itemAccount).performClick();
        assertEquals(PHONE, text(login, R.id.input_account));
        assertEquals(PWD, text(login, R.id.input_secure));

        tap(login, R.id.account_spinner);
        list.getAdapter().getView(0, null, list).findViewById(R.id.btnDeleteItem).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(PHONE, list.getAdapter().getItem(0));
        QCAccountManager.getInstance().loadCacheAccountList(app());   // the deletion is stored
        assertEquals(1, QCAccountManager.getInstance().getCacheAccountListSize());

        submit(login, null, PWD);
        assertSuccess(awaitLogin(3));
    }

    @Test
    public void guestModeTwoLogsInAloneAndHomeGuestButtonReusesTheGuest() throws Exception {
        startGame("{\"guest_mode\":2}");
        agree();
        String guest = assertSuccess(awaitLogin(1)).getString("user_id");
        assertEquals(2, QCAccountDesc.getCurrAcct().getAcctType());

        logout();   // after a logout even guest mode 2 shows the screens
        QCPlatform.getInstance().login("");
        HomeActivity home = nextScreen(HomeActivity.class);
        assertEquals(View.VISIBLE, home.findViewById(R.id.btn_guest_login).getVisibility());
        tap(home, R.id.btn_guest_login);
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
        assertEquals(View.VISIBLE, home.findViewById(R.id.btn_quick_login).getVisibility());
        tap(home, R.id.btn_quick_login);
        waitUntil("carrier page", AuthHelper::isLoginActivityShowing);
        AuthHelper.clickOneClickLogin();
        assertSuccess(awaitLogin(1));
        assertEquals(QCAccountManager.LOGIN_TYPE_QUICK,
                QCAccountDesc.getCurrAcct().getLoginType());
    }

    @Test
    public void oneClickWithoutSimFallsBackToLoginScreen() throws Exception {
        sim("", "");
        startGame("{}");
        agree();
        tap(nextScreen(HomeActivity.class), R.id.btn_quick_login);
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
        waitUntil("done dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm).performClick();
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
        assertEquals(app().getString(R.string.qc_accept_protocol), latestToast());
        submit(login, "abc", PWD);
        assertEquals(app().getString(R.string.qc_err_hint_acct_format_illegal), latestToast());
        submit(login, PHONE, "12");
        assertEquals(app().getString(R.string.qc_err_hint_pwd_format_illegal), latestToast());

        tap(login, R.id.btn_switch_code_login);
        type(login, R.id.input_account, "abc");
        tap(login, R.id.btn_request_security_code);
        assertEquals(app().getString(R.string.qc_err_hint_acct_format_illegal), latestToast());
        submit(login, PHONE, "");
        assertEquals(app().getString(R.string.qc_err_hint_input_code), latestToast());
        settle();
        assertNull(server.lastSmsCode(PHONE));
        assertTrue(game.login.isEmpty());
    }
}
