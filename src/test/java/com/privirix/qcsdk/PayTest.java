/*
 * Drives QCPlatform.pay through PayActivity: pay() sends the order JSON and builds the screen the
 * SDK starts, and payWith() picks a method, taps the pay text and waits for the n-th purchase
 * callback in the log. PayTask.setNextResult chooses what Alipay answers, and getLastOrderInfo
 * exposes the order string the screen passed to it. The tests cover price conversion, hints,
 * mapping of results, the credit and WeChat methods, the back button, rejected params and a server
 * refusal for a guest.
 */
package com.privirix.qcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.privirix.qcsdk.activity.PayActivity;
import com.privirix.qcsdk.activity.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.net.URLDecoder;

public class PayTest extends SdkTestBase {

    @Before
    public void unpaid() {
        // Reset before each test, so a result chosen in one test cannot carry into the next.
        PayTask.setNextResult(null);
    }

    private static PayActivity pay(String price) throws Exception {
        QCPlatform.getInstance().pay("{\"account\":\"" + PHONE + "\",\"roleId\":\"r1\",\"productId\":\"gem60\","
                + "\"productDesc\":\"60 gems\",\"gameOrderId\":\"o1\",\"price\":\"" + price + "\"}");
        return nextScreen(PayActivity.class);
    }

    /** Picks a method, taps pay and returns the n-th purchase callback (type 4). */
    private static JSONObject payWith(PayActivity screen, int radio, int n) throws Exception {
        tap(screen, radio);
        tapText(screen, app().getString(R.string.qc_btn_pay));
        // n counts callbacks of type 4 over the whole test, so a second purchase in the same test
        // asks for n = 2.
        return awaitCallback(4, n);
    }

    private static String order() throws Exception {
        // The order info is URL-encoded, so it is decoded before the substring checks on its JSON
        // fields.
        return URLDecoder.decode(PayTask.getLastOrderInfo(), "UTF-8");
    }

    @Test
    public void payAsksServerShowsHintsAndAlipayUnpaidIsCancelled() throws Exception {
        pwdLoginAdult();
        PayActivity screen = pay("19.99");
        assertEquals(1999, server.lastPayPrice());   // yuan to fen rounded, not 1998
        TextView pcredit = screen.findViewById(R.id.pay_desc_pcredit);
        assertEquals("支持花呗分期", pcredit.getText().toString());
        // Only the credit option carries a hint; the plain Alipay hint stays hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.pay_desc_alipay).getVisibility());

        JSONObject cb = payWith(screen, R.id.pay_radio_alipay, 1);
        // With no Alipay result set, the purchase comes back as status 2 and result -1, and the
        // screen closes.
        assertEquals(-1, cb.getInt("result"));
        assertEquals("2", cb.getJSONObject("message").getString("status"));
        assertEquals("alipay", cb.getJSONObject("message").getString("channel"));
        assertTrue(order().contains("\"total_amount\":\"19.99\""));
        assertTrue(screen.isFinishing());
    }

    /** status "1" / "2" / "0" reach the game as 0 / -1 / -2: paid, failed, exit. */
    @Test
    public void alipayResultMapsToGameResult() throws Exception {
        pwdLoginAdult();
        PayTask.setNextResult("9000");
        JSONObject paid = payWith(pay("6"), R.id.pay_radio_alipay, 1);
        assertEquals(0, paid.getInt("result"));
        assertEquals("1", paid.getJSONObject("message").getString("status"));
        PayTask.setNextResult("4000");
        JSONObject failed = payWith(pay("6"), R.id.pay_radio_alipay, 2);
        // Traced from the asserts: 9000 gives status 1 and result 0, while 4000 gives status 0 and
        // result -2.
        assertEquals(-2, failed.getInt("result"));
        assertEquals("0", failed.getJSONObject("message").getString("status"));
    }

    @Test
    public void pcreditGoesThroughAlipayWechatAbsentAndBackCancel() throws Exception {
        pwdLoginAdult();
        payWith(pay("6"), R.id.pay_radio_pcredit, 1);
        // Credit is paid through Alipay, with the order limited to the pcredit channel.
        assertTrue(order().contains("\"enable_pay_channels\":\"pcredit\""));

        JSONObject wechat = payWith(pay("6"), R.id.pay_radio_wechat, 2);
        // No WeChat app is present, so the purchase ends at once with result -2, channel wxpay and
        // the not-installed toast.
        assertEquals(-2, wechat.getInt("result"));
        assertEquals("wxpay", wechat.getJSONObject("message").getString("channel"));
        assertEquals(app().getString(R.string.qc_wechat_not_install), latestToast());

        PayActivity screen = pay("6");
        tap(screen, R.id.btnBack);
        // Leaving with the back button is the third purchase callback here, and it reports result
        // -1 with the product id.
        JSONObject back = awaitCallback(4, 3);
        assertEquals(-1, back.getInt("result"));
        assertEquals("gem60", back.getJSONObject("message").getString("productId"));
        assertTrue(screen.isFinishing());
    }

    /** Params without the account and role: the screen shows no data, and radio taps and rotation don't crash it. */
    @Test
    public void screenWithRejectedParamsSurvivesRadioTapAndRotation() throws Exception {
        pwdLoginAdult();
        // The JSON lacks account and roleId; the screen still opens, but paying only shows the
        // param-error toast.
        QCPlatform.getInstance().pay("{\"productId\":\"gem60\",\"productDesc\":\"60 gems\",\"gameOrderId\":\"o1\",\"price\":\"6\"}");
        PayActivity screen = nextScreen(PayActivity.class);
        tap(screen, R.id.pay_radio_wechat);
        // onConfigurationChanged is called by hand with a copy of the current configuration to act
        // as a rotation.
        screen.onConfigurationChanged(new Configuration(screen.getResources().getConfiguration()));
        tap(screen, R.id.pay_radio_alipay);
        assertEquals(R.id.pay_radio_alipay, ((RadioGroup) screen.findViewById(R.id.group_methods)).getCheckedRadioButtonId());
        tapText(screen, app().getString(R.string.qc_btn_pay));
        assertEquals(app().getString(R.string.qc_pay_param_error), latestToast());
    }

    /** The server refuses a guest: its message in a dialog, and confirming it cancels the purchase. */
    @Test
    public void guestIsRefusedByServer() throws Exception {
        loginGuest("{\"guest_mode\":2}");
        // A guest gets no PayActivity: the server's refusal dialog is confirmed, and that ends the
        // purchase with status 0 and result -2.
        QCPlatform.getInstance().pay("{\"productId\":\"gem60\",\"price\":\"6\"}");
        tapDialog(R.id.btn_confirm);
        JSONObject cb = awaitCallback(4, 1);
        assertEquals(-2, cb.getInt("result"));
        assertEquals("0", cb.getJSONObject("message").getString("status"));
    }
}
