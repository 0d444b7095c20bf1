/*
 * Checks two request rules of HttpWrapper.sendHttpReqSync against real local sockets: URLs are
 * tried in order, so a refused first host gives way to the next one, and a host that accepts but
 * never answers ends in a TimeoutException handed to onError. Result keeps whichever callback
 * fired in volatile fields, because a reply may land on another thread.
 */
package com.privirix.qcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.util.HttpWrapper;

import org.json.JSONObject;
import org.junit.Test;

import java.net.ServerSocket;
import java.util.concurrent.TimeoutException;

/** The request rules every job rests on: hosts tried in turn, and a silent host as a timeout. */
public class NetworkRulesTest extends SdkTestBase {

    private static class Result implements HttpUtil.Callback {
        volatile String body;
        volatile Exception error;

        @Override public void onSuccess(String response) { body = response; }
        @Override public void onError(int code, String msg, Exception e) { error = e; }
    }

    @Test
    public void failedHostFallsBackAndSilentHostTimesOut() throws Exception {
        startGame("{\"login_after_init\":false}");
        Result result = new Result();
        int refused;
        // Binding port 0 takes a free port, and closing it at once leaves a port where nothing
        // listens, so the connection is refused and the second URL must answer.
        try (ServerSocket closed = new ServerSocket(0)) {
            refused = closed.getLocalPort();
        }
        new HttpWrapper().sendHttpReqSync(new String[]{"http://localhost:" + refused + "/v3/game/config",
                "https://sdk.vendor.example/v3/game/config?game_id=1001&os=android"}, null, null,
                HttpUtil.Method.GET, result);
        waitUntil("fallback reply", () -> result.body != null);
        assertEquals(200, new JSONObject(result.body).getInt("code"));

        // The socket stays open but is never accepted from, so no reply ever comes; the assertion
        // runs straight after the call, so it relies on the call returning only once the timeout
        // fired.
        try (ServerSocket silent = new ServerSocket(0)) {
            Result timeout = new Result();
            new HttpWrapper().sendHttpReqSync(new String[]{"http://localhost:" + silent.getLocalPort() + "/v3/log/heart"},
                    null, "{}", HttpUtil.Method.POST, timeout);
            assertTrue(String.valueOf(timeout.error), timeout.error instanceof TimeoutException);
        }
    }
}
