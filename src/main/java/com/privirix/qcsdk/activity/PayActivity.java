/*
 * Shows a purchase screen for an order passed as a JSON string in the "params" intent extra, then
 * hands that order to QCAccountManager.pay with the channel chosen in a radio group. onCreate
 * checks the order and stores it in mPayParams. doLayout fills the price, currency symbol, title
 * and optional per-method hints from it, and the click handlers read the same object. When the
 * check fails, mPayParams stays null, and doLayout, the back handler and the pay handler each test
 * for that. Paying and going back both close this screen through ActivityUtil.
 */
package com.privirix.qcsdk.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.qcsdk.QCAccountManager;
import com.privirix.qcsdk.QCPlatformEx;
import com.privirix.qcsdk.util.ActivityUtil;
import com.privirix.qcsdk.util.PropertiesUtil;
import com.privirix.qcsdk.util.QCSdkToolkit;

import java.util.Currency;

import org.json.JSONException;
import org.json.JSONObject;

public class PayActivity extends QCBaseActivity {
    private static final String TAG = "PayActivity";
    /**
     * Parsed order. It is null until onCreate accepts the params, and it is changed later when
     * gameId and alipay_method are written into it.
     */
    private JSONObject mPayParams;
    private RadioGroup payMethodGroup = null;
    /**
     * Keys the order JSON must contain. Only their presence is checked, not their values, so an
     * empty string still passes.
     */
    private final String[] necessaryParams = {"account", "roleId", "productId", "productDesc", "gameOrderId", "price"};



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qc_activity_purchase);
        payMethodGroup = findViewById(R.id.group_methods);

        // Registered with ActivityUtil; onDestroy removes it again.
        ActivityUtil.addActivity(this);

        String paramsJson = getIntent().getStringExtra("params");

        try {
            // A missing or malformed extra throws here and lands in one of the catch blocks, which
            // leaves mPayParams null and the layout unfilled.
            JSONObject obj = new JSONObject(paramsJson);
            boolean params_valid = true;
            // The loop does not stop at the first gap, so every missing key is logged before the
            // order is rejected.
            for (int i = 0; i < necessaryParams.length; ++i) {
                if (!obj.has(necessaryParams[i])) {
                    Log.w(TAG, "缺少支付参数：" + necessaryParams[i]);
                    params_valid = false;
                }
            }

            Log.d(TAG, "onCreate: " + paramsJson);

            if (!params_valid) {
                return;
            }
            mPayParams = obj;
            // A gameId supplied by the caller is kept; only when it is absent is it filled from
            // the kGameId property.
            if (!mPayParams.has("gameId")) {
                String appId = PropertiesUtil.getPropertyValue("kGameId");
                mPayParams.put("gameId", appId);
            }

            doLayout();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void doLayout(){
        try {

            payMethodGroup = findViewById(R.id.group_methods);
            // Rejected params leave the screen without data; only the radios are looked up.
            if (mPayParams == null) {
                return;
            }
            TextView priceTextView = findViewById(R.id.price);
            priceTextView.setText(mPayParams.getString("price"));

            TextView currencySymbolTextView = findViewById(R.id.currency_symbol);
            // Without a currency key the symbol for CNY is shown. An unknown code makes
            // Currency.getInstance throw IllegalArgumentException, which is not a JSONException,
            // so on first layout it reaches the generic catch in onCreate.
            currencySymbolTextView.setText(Currency.getInstance(mPayParams.optString("currency","CNY")).getSymbol());

            String title = mPayParams.getString("productDesc");
            TextView titleTextView = findViewById(R.id.title);
            titleTextView.setText(title);

            TextView alipayDesc = findViewById(R.id.pay_desc_alipay);
            TextView wechatDesc = findViewById(R.id.pay_desc_wechat);
            TextView pcreditDesc = findViewById(R.id.pay_desc_pcredit);

            Intent intent = getIntent();
            String alipayHint = intent.getStringExtra("alipayHint");
            String wechatHint = intent.getStringExtra("wechatHint");
            String pcreditHint = intent.getStringExtra("pcreditHint");

            // Each hint comes from its own intent extra; a missing or empty one hides its text
            // view rather than showing a blank line.
            if(TextUtils.isEmpty(alipayHint)){
                alipayDesc.setVisibility(View.GONE);
            } else {
                alipayDesc.setVisibility(View.VISIBLE);
                alipayDesc.setText(alipayHint);
            }

            if(TextUtils.isEmpty(wechatHint)){
                wechatDesc.setVisibility(View.GONE);
            } else {
                wechatDesc.setVisibility(View.VISIBLE);
                wechatDesc.setText(wechatHint);
            }

            if(TextUtils.isEmpty(pcreditHint)){
                pcreditDesc.setVisibility(View.GONE);
            } else {
                pcreditDesc.setVisibility(View.VISIBLE);
                pcreditDesc.setText(pcreditHint);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityUtil.removeActivity(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The layout is inflated anew, so doLayout must look up and refill every view, including
        // the radio group field; the previously checked radio is not carried over.
        setContentView(R.layout.qc_activity_purchase);
        doLayout();
    }

    @Override
    public void onClickBackButton(View view) {
        // The screen is finished before the result is reported. QCPlatformEx receives
        // ResultCancelled in both cases: with an empty JSON object when no order was accepted,
        // otherwise with status "2", an empty channel, the order's extra (default "") and
        // productId.
        ActivityUtil.finishBaseActivity(this);
        try {
            JSONObject callJson = new JSONObject();
            if(mPayParams != null){
                callJson.put("status", "2");
                callJson.put("channel", "");
                callJson.put("extra", mPayParams.optString("extra",""));
                callJson.put("productId", mPayParams.getString("productId"));
            }
            QCPlatformEx.getInstance().callback(SDKPubConst.FuncPurchase, SDKPubConst.ResultCancelled, callJson.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void onClickPayButton(View view) {

        if(mPayParams == null){
            Log.e(TAG, "支付参数异常");
            QCSdkToolkit.showMessage(CtxUtil.getLocalizedString(R.string.qc_pay_param_error));
            return;
        }

        // Cleared first so a value supplied by the caller cannot reach the "wechat" or plain
        // "alipay" call; only the third radio sets it.
        mPayParams.remove("alipay_method");

        // getCheckedRadioButtonId returns -1 when nothing is checked, which matches no branch: no
        // pay call is made, but the screens are still closed below.
        int selectedRadioId = payMethodGroup.getCheckedRadioButtonId();

        if(selectedRadioId == R.id.pay_radio_alipay){
            QCAccountManager.getInstance().pay("alipay", mPayParams);
        } else if(selectedRadioId == R.id.pay_radio_wechat){
            QCAccountManager.getInstance().pay("wechat", mPayParams);
        } else if(selectedRadioId == R.id.pay_radio_pcredit){
            try {
                // The third option uses the same "alipay" channel and differs only by
                // alipay_method set to "pcredit".
                mPayParams.put("alipay_method", "pcredit");
                QCAccountManager.getInstance().pay("alipay", mPayParams);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ActivityUtil.finishBaseActivity(this);
        ActivityUtil.finishAllActivities();
    }

    public void onClickAlipayRadio(View view){
        // Lets a tap anywhere on the row select its radio; RadioGroup.check also unchecks
        // whichever radio was checked before.
        payMethodGroup.check(R.id.pay_radio_alipay);
    }

    public void onClickWechatRadio(View view){
        payMethodGroup.check(R.id.pay_radio_wechat);
    }

    public void onClickPcreditRadio(View view){
        payMethodGroup.check(R.id.pay_radio_pcredit);
    }
}
