/*
 * Opens the user center after a phone or guest login, taps each button and checks the screen, link
 * or dialog it leads to. Logout is tapped last because it finishes the center, which the earlier
 * taps still need.
 */
package com.privirix.qcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.privirix.qcsdk.activity.ChangePasswordActivity;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.RegisterBindActivity;
import com.privirix.qcsdk.activity.UserCenterActivity;
import com.qiyukf.unicorn.api.Unicorn;

import org.junit.Test;

/** showUserCenter() and each of its buttons. */
public class UserCenterTest extends SdkTestBase {

    private UserCenterActivity open() throws Exception {
        QCPlatform.getInstance().showUserCenter();
        return nextScreen(UserCenterActivity.class);
    }

    @Test
    public void everyButtonOfAnAccountReachesItsTarget() throws Exception {
        // The cancel-account button opens this configured link, checked at the 注销账号 tap.
        server.setConfig("disable_url", "https://www.company.example/cancel");
        loginOnScreen("13800000011", ADULT_ID);
        UserCenterActivity center = open();
        assertEquals("13800000011", text(center, R.id.curr_acct));

        tapText(center, "修改密码");
        assertStarted(ChangePasswordActivity.class);
        // The chat button is detected through the Unicorn stub, which keeps each source a chat is
        // opened with. A different object therefore means a new chat was opened; lastChat may be
        // null.
        Object lastChat = Unicorn.getConsultSource();
        tapText(center, "联系客服");
        assertNotSame(lastChat, Unicorn.getConsultSource());
        tapText(center, "加入QQ群");
        assertTrue(nextLink().startsWith("mqqopensdkapi://bizAgent/qm/qr?url="));
        tapText(center, "游戏礼包");
        // The gift button shows a dialog rather than a link, and its text is what tapDialog
        // returns after tapping btn_confirm.
        assertEquals("关注官方公众号，领取新手礼包", tapDialog(R.id.btn_confirm));
        tapText(center, "隐私政策");
        assertEquals("https://law.company.example/zh-cn/privacy_policy.html", nextLink());
        tapText(center, "用户协议");
        assertEquals("https://law.company.example/zh-cn/service_agreement.html", nextLink());
        tapText(center, "《儿童隐私保护指引》");
        assertEquals("https://www.company.example/child_privacy_policy.html", nextLink());
        tapText(center, "《第三方信息共享清单》");
        assertEquals("https://law.company.example/zh-cn/share_policy.html", nextLink());
        tapText(center, "注销账号");
        assertEquals("https://www.company.example/cancel", nextLink());

        tapText(center, "退出登录");
        waitUntil("logout", () -> !game.logout.isEmpty());
        assertEquals(0, game.logout.get(0).getInt("result"));
        assertTrue(center.isFinishing());
    }

    /** A guest binds a phone instead of changing a password. */
    @Test
    public void guestIsOfferedTheBind() throws Exception {
        loginGuest("{\"guest_mode\":2}");
        UserCenterActivity center = open();
        assertTrue(text(center, R.id.curr_acct), text(center, R.id.curr_acct).startsWith("游客"));
        assertNull(find(center.getWindow().getDecorView(), "修改密码"));
        tapText(center, "绑定手机");
        assertStarted(RegisterBindActivity.class);
    }
}
