package com.privirix.qcsdk;

import static org.junit.Assert.assertEquals;

import com.privirix.qcsdk.activity.ChangePasswordActivity;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.misc.QCAccountDesc;

import org.junit.Test;

public class ChangePasswordJobTest extends SdkTestBase {

    @Test
    public void newPasswordBySmsThenLoggedOutAndNewPasswordWorks() throws Exception {
        pwdLoginAdult();
        QCPlatform.getInstance().changePassword();
        ChangePasswordActivity screen = nextScreen(ChangePasswordActivity.class);
        type(screen, R.id.input_account, PHONE);
        tap(screen, R.id.btn_request_security_code);
        waitUntil("sms", () -> server.lastSmsCode(PHONE) != null);
        type(screen, R.id.input_security_code, server.lastSmsCode(PHONE));
        type(screen, R.id.input_password, "newpass9");
        type(screen, R.id.input_password_verify, "newpass9");
        tap(screen, R.id.btn_submit);
        tapDialog(R.id.btn_confirm);   // "changed, log in again"
        waitUntil("logout", () -> game.logout.size() == 1);
        assertEquals(0, QCAccountDesc.getCurrAcct().getLoginType());

        QCAccountManager.getInstance().pwdLogin(game, PHONE, "newpass9");
        waitUntil("login", () -> game.login.size() == 2);
        assertEquals(0, game.login.get(1).getInt("result"));
    }
}
