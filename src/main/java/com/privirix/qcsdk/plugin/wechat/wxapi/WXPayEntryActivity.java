/*
 * Receives WeChat's callback after a payment and maps its error code to the SDK's status string.
 * It then shows a toast, forwards {"status": ...} to WechatDelegate.onPayResult and closes itself.
 */
package com.privirix.qcsdk.plugin.wechat.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.plugin.wechat.WechatDelegate;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
  private static final String TAG = "WXPayEntryActivity";

  private IWXAPI api;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // handleIntent parses the launching intent and calls onReq or onResp on this activity.
    api = WXAPIFactory.createWXAPI(this, null);
    api.handleIntent(getIntent(), this);
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);

    // setIntent keeps getIntent in step with the newest delivery when the existing activity is
    // reused.
    setIntent(intent);
    api.handleIntent(intent, this);
  }

  @Override
  public void onReq(BaseReq req) {
    Log.d(TAG, "onReq.");
  }

  @Override
  public void onResp(BaseResp resp) {
    String msg;
    String result;
    // ERR_OK gives "1", user cancel gives "2" and anything else gives "0". For example, errCode -1
    // with errStr "timeout" shows the fail text followed by "(-1) timeout".
    switch (resp.errCode) {
      case BaseResp.ErrCode.ERR_OK:
        result = "1";
        msg = getString(R.string.qc_errcode_pay_ok);
        break;
      case BaseResp.ErrCode.ERR_USER_CANCEL:
        result = "2";
        msg = getString(R.string.qc_errcode_pay_cancel);
        break;
      default:
        result = "0";
        msg = getString(R.string.qc_errcode_pay_fail) + "(" + resp.errCode + ")";
        if (!TextUtils.isEmpty(resp.errStr)) {
          msg += " " + resp.errStr;
        }
        break;
    }
    Log.d(TAG, "onResp: ok = " + result + ", errCode = " + resp.errCode + ", errStr = " + resp.errStr);

    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

    try {
      JSONObject params = new JSONObject();
      params.put("status", result);
      WechatDelegate.getInstance().onPayResult(params.toString());
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    // finish runs after every response, including when forwarding the result throws.
    finish();
  }
}
