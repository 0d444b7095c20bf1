// Stand-in for Alipay's payment task (billing, which can't run here). It answers unpaid: the user
// cancelled (resultStatus 6001), unless a test's own call to setNextResult set another status.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static String sNextStatus;
    private static String sLastOrderInfo;

    public PayTask(Activity activity) {
    }

    /**
     * TEST-ONLY: the next payV2 call (only that one) answers with this resultStatus, e.g. "9000"
     * for paid; null goes back to the unpaid answer.
     */
    public static synchronized void setNextResult(String resultStatus) {
        sNextStatus = resultStatus;
    }

    /** Test-facing: the order text of the last payV2 call, or null. */
    public static synchronized String getLastOrderInfo() {
        return sLastOrderInfo;
    }

    /** Answers {"resultStatus", "memo", "result"}: 6001 / "用户中途取消" / "" unless a test set a status. */
    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        // Returns at once with no payment screen and ignores showPayLoading, while Alipay's payV2
        // blocks until the user leaves its payment flow.
        String status;
        synchronized (PayTask.class) {
            sLastOrderInfo = orderInfo;
            status = sNextStatus;
            sNextStatus = null;
        }
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", status == null ? "6001" : status);
        result.put("memo", status == null ? "用户中途取消" : "");
        result.put("result", "");
        return result;
    }
}
