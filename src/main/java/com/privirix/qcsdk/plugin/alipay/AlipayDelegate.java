/*
 * Runs one payment in two steps. First a POST of params to the order URL, with the current
 * session's Authorization header, whose reply carries data.order_string; then Alipay's PayTask on
 * a worker thread. Server refusal, a bad reply, a transport error and the Alipay result all end in
 * a call to answer.
 */
package com.privirix.qcsdk.plugin.alipay;

import android.app.Activity;
import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.SdkConst;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.misc.AsyncCallback;
import com.privirix.qcsdk.misc.QCAccountDesc;
import com.privirix.qcsdk.task.MsgDispatcher;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.HttpWrapper;
import com.privirix.qcsdk.util.QCSdkToolkit;

import java.util.Map;

import org.json.JSONObject;

/**
 * Alipay payment (also pcredit, named by params' alipay_method): pre-orders on the server, then
 * hands the signed order text to Alipay's PayTask. The callback gets {"status": "1" paid,
 * "2" cancelled, "0" otherwise}, on the UI thread.
 */
public class AlipayDelegate {
    private static final String TAG = "AlipayDelegate";

    private static final AlipayDelegate _instance = new AlipayDelegate();

    public static AlipayDelegate getInstance() {
        return _instance;
    }

    private AlipayDelegate() {
    }

    /**
     * params must not be null, since its text becomes the request body.
     */
    public void pay(final JSONObject params, final AsyncCallback<String> cb) {
        new HttpWrapper().sendHttpReq(new String[]{SdkConst.ALIPAY_ORDER_URL},
                QCSdkToolkit.requestHeaders(QCAccountDesc.getCurrAcct().getAuthString()), params.toString(),
                HttpUtil.Method.POST, new HttpUtil.Callback() {
            @Override
            public void onSuccess(String response) {
                final String orderString;
                try {
                    JSONObject json = new JSONObject(response);
                    // A non-200 code shows the server's message and answers "0", so the game sees
                    // a plain failure.
                    if (200 != json.getInt("code")) {
                        CtxUtil.showToast(json.optString("message"));
                        answer(cb, "0");
                        return;
                    }
                    orderString = json.getJSONObject("data").getString("order_string");
                } catch (Exception e) {
                    // A missing data or order_string field gets the generic pre-order message and
                    // "0".
                    e.printStackTrace();
                    QCSdkToolkit.showMessage(CtxUtil.getLocalizedString(R.string.qc_errcode_preorder_fail));
                    answer(cb, "0");
                    return;
                }
                Activity game = MsgDispatcher.getInstance().getGameActivity();
                // Prefers the game's activity for Alipay and falls back to the SDK's current
                // screen.
                final Activity activity = game != null ? game : ActivityUtil.getCurrActivity();
                // payV2 blocks until Alipay answers, so it runs off the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Map<String, String> result = new PayTask(activity).payV2(orderString, true);
                        // A null map leaves status null, which maps to "0".
                        String status = result == null ? null : result.get("resultStatus");
                        Log.d(TAG, "Alipay resultStatus: " + status);
                        // Example: resultStatus 9000 gives "1", 6001 gives "2", and any other
                        // value or none gives "0".
                        answer(cb, "9000".equals(status) ? "1" : "6001".equals(status) ? "2" : "0");
                    }
                }).start();
            }

            @Override
            public void onError(int statusCode, String statusText, Exception e) {
                QCSdkToolkit.printHttpError(TAG, statusCode, statusText, e);
                QCSdkToolkit.showMessage(CtxUtil.getLocalizedString(R.string.qc_errcode_preorder_fail));
                answer(cb, "0");
            }
        });
    }

    /**
     * Wraps the status in a one-key JSON string; plain concatenation is enough because status is
     * always "0", "1" or "2".
     */
    private static void answer(final AsyncCallback<String> cb, final String status) {
        if (cb == null) {
            return;
        }
        CtxUtil.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                cb.execute("{\"status\":\"" + status + "\"}");
            }
        });
    }
}
