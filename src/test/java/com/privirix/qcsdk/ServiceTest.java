/*
 * Drives the SDK's customer-service entry points: manualService, the chat and its unread count,
 * and joinQQGroup in three cases (the group open, QQ missing and the group closed). Most tests
 * start through startAndAgree without logging in. chatAndUnreadCount logs in instead, because it
 * checks the chat's user id against the current account's pub token. It reads the unread count and
 * the request-staff outcome back from the Unicorn and EventService stubs.
 */
package com.privirix.qcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.privirix.qcsdk.activity.ServiceActivity;
import com.privirix.qcsdk.misc.QCAccountDesc;
import com.qiyukf.unicorn.api.Unicorn;
import com.qiyukf.unicorn.api.event.EventService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.List;

/** manualService(), the customer-service chat and its unread count, joinQQGroup(). */
public class ServiceTest extends SdkTestBase {

    private void startAndAgree() throws Exception {
        startGame("{\"login_after_init\":false}");
        agree();
        drainStarted();
    }

    @Test
    public void manualServiceOpensThePageAndCloses() throws Exception {
        startAndAgree();
        QCPlatform.getInstance().manualService();
        ServiceActivity screen = nextScreen(ServiceActivity.class);
        assertEquals("https://sdk.vendor-a.example/customer", nextLink());
        assertTrue(screen.isFinishing());
    }

    /** Staff messages raise the count (callback 22); the chat carries the player and asks for a human. */
    @Test
    public void chatAndUnreadCount() throws Exception {
        server.setConfig("qiyu_robotfirst", false);
        loginOnScreen("13800000021", ADULT_ID);
        // Zeroes the stub's count first, so the two messages below leave exactly 2, whatever the
        // login left behind.
        Unicorn.clearCache();
        Unicorn.receiveMessage();
        Unicorn.receiveMessage();
        assertEquals(2, QCPlatform.getInstance().getServiceMsgUnreadCount());
        // The count passes 1 then 2, so only the latest callback 22 is expected to carry 2.
        List<JSONObject> counts = callbacks(22);
        assertEquals("{\"category\":1,\"count\":2}", counts.get(counts.size() - 1).getJSONObject("message").toString());

        // Takes an index snapshot so that get(requests + 1) is the second requestStaff call made
        // while the chat opened, and that call must ask for humanOnly.
        int requests = EventService.getRequests().size();
        QCPlatform.getInstance().openServiceChat();
        assertEquals("联系客服", Unicorn.getChatTitle());
        assertEquals(Unicorn.OUTCOME_INTERCEPTED, Unicorn.getRequestStaffOutcome());
        assertEquals(Boolean.TRUE, EventService.getRequests().get(requests + 1));
        assertEquals(QCAccountDesc.getCurrAcct().getPubToken(), Unicorn.getUserInfo().userId);
        JSONArray items = new JSONArray(Unicorn.getUserInfo().data);
        assertEquals("NO", item(items, "isGuest"));
        assertEquals("已满18岁", item(items, "isAdult"));
    }

    /**
     * The first item whose key matches wins. When none matches the result is null, so the
     * assertion fails instead of throwing; an item without a "key" throws JSONException.
     */
    private static String item(JSONArray items, String key) throws Exception {
        for (int i = 0; i < items.length(); i++) {
            if (key.equals(items.getJSONObject(i).getString("key"))) {
                return items.getJSONObject(i).getString("value");
            }
        }
        return null;
    }

    @Test
    public void joinQQGroupOpensQQOrSaysItIsMissing() throws Exception {
        startAndAgree();
        QCPlatform.getInstance().joinQQGroup();
        assertTrue(nextLink().endsWith("%26k%3DstubQQGroupKey1001"));
        // From here Robolectric throws ActivityNotFoundException for intents that nothing
        // resolves, as on a phone without QQ, so the second join must show the missing-QQ toast.
        shadowOf(app()).checkActivities(true);
        QCPlatform.getInstance().joinQQGroup();
        waitUntil("toast", () -> "未安装手机QQ或安装的版本不支持".equals(latestToast()));
    }

    @Test
    public void closedQQGroupShowsTheServerMessage() throws Exception {
        server.setConfig("is_qq_group", false);
        startAndAgree();
        QCPlatform.getInstance().joinQQGroup();
        waitUntil("toast", () -> "本游戏暂未开放QQ群".equals(latestToast()));
        settle();
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}
