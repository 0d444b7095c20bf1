/*
 * Starts a WeChat payment by sending the order to a server precharge endpoint and turning the
 * returned fields into a PayReq for the WeChat app, and also opens WeChat mini programs. A single
 * lazily built instance owns one IWXAPI, registered with the app id read from the manifest. pay
 * stores the caller's callback in mCallback before the request. Every early failure reports
 * {"status":"0"} straight to that callback. A payment that reaches WeChat reports later, when
 * WXPayEntryActivity calls onPayResult with the final status.
 */
package com.privirix.qcsdk.plugin.wechat;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.privirix.android.channel.util.CtxUtil;
import com.privirix.android.channel.util.DeviceInfo;
import com.privirix.android.channel.util.HttpUtil;
import com.privirix.qcsdk.activity.QCAlertDialog;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.misc.AsyncCallback;
import com.privirix.qcsdk.misc.QCAccountDesc;
import com.privirix.qcsdk.task.MsgDispatcher;
import com.privirix.qcsdk.util.HttpWrapper;
import com.privirix.qcsdk.util.QCSdkToolkit;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WechatDelegate {
  private static final String TAG = "WechatDelegate";

  /**
   * Created on the first getInstance call, so the WeChat registration in the constructor happens
   * at that moment.
   */
  private static WechatDelegate _instance;

  private IWXAPI mApi;
  /**
   * Callback of the most recent pay call that got past the install check; a later such call
   * replaces it, so onPayResult reaches only the last caller.
   */
  private AsyncCallback<String> mCallback;

  public static WechatDelegate getInstance() {
    if (_instance == null) {
      _instance = new WechatDelegate();
    }
    return _instance;
  }

  private WechatDelegate() {
    Context ctx = CtxUtil.getAppContext();
    String appId = QCSdkToolkit.getManifestData("WechatAppID");
    // The third argument asks the SDK to check the app signature; the result of registerApp is
    // only logged, never acted on.
    mApi = WXAPIFactory.createWXAPI(ctx, appId, true);
    boolean res = mApi.registerApp(appId);
    Log.d(TAG, "Wechat sdk init result : " + res + ", appID =" + appId);
  }

  public void pay(final JSONObject jsonParams, final AsyncCallback<String> callback) {
    Log.d(TAG, "pay jsonParams = " + jsonParams.toString());
    // Without WeChat installed, no request is sent, the callback hears status "0" at once, and
    // mCallback keeps its previous value.
    if (!mApi.isWXAppInstalled()) {
      String hint = CtxUtil.getLocalizedString(R.string.qc_wechat_not_install);
      QCSdkToolkit.showMessage(hint);

      if (callback != null) {
        try {
          JSONObject params = new JSONObject();
          params.put("status", "0");
          callback.execute(params.toString());
        }
        catch (JSONException e) {
          e.printStackTrace();
        }
      }
      return ;
    }
    // Stored before the request so that onPayResult can reach it after WeChat returns through
    // WXPayEntryActivity.
    mCallback = callback;

    HashMap<String, String> headers = new HashMap<String, String>();
    // getCurrAcct is dereferenced without a null check, so pay expects a current account to exist.
    headers.put("Authorization", QCAccountDesc.getCurrAcct().getAuthString());
    // The device id and channel mark headers are sent only when present; an empty channel mark is
    // left out as well.
    String devId = DeviceInfo.getInstance().getDevId();
    if (devId != null) {
      headers.put("X-Device-Id", devId);
    }
    String channelMark = QCSdkToolkit.getChannelMark(CtxUtil.getAppContext());
    if (!TextUtils.isEmpty(channelMark)) {
      headers.put("X-Channel-Mark", channelMark);
    }

    String paramsStr = null;
    try {
      // Maps the game's keys to the server's. For example, productId "p1", gameOrderId "o9",
      // productDesc "gem", price "6" and no notifyUrl give sku_id "p1", trade_no "o9", sku_desc
      // "gem", price "6" and notify_url "".
      JSONObject jsonObject = new JSONObject();
      // getString throws when a required key is missing, which lands in the catch below and
      // reports status "0" before any request is sent.
      jsonObject.put("sku_id", jsonParams.getString("productId"));
      jsonObject.put("trade_no", jsonParams.getString("gameOrderId"));
      jsonObject.put("sku_desc", jsonParams.getString("productDesc"));
      jsonObject.put("price", jsonParams.getString("price"));
      jsonObject.put("notify_url", jsonParams.optString("notifyUrl", ""));

      // extra, server_id and currency are copied only when the caller supplied those keys.
      if (jsonParams.has("extra")) {
        jsonObject.put("extra", jsonParams.getString("extra"));
      }
      if (jsonParams.has("serverId")) {
        jsonObject.put("server_id", jsonParams.getString("serverId"));
      }
      if (jsonParams.has("currency")) {
        jsonObject.put("currency", jsonParams.getString("currency"));
      }

      paramsStr = jsonObject.toString();
    }
    catch (Exception e) {
      e.printStackTrace();
      QCSdkToolkit.showMessage(CtxUtil.getLocalizedString(R.string.qc_errcode_preorder_fail));
      if (callback != null) {
        callback.execute("{\"status\":\"0\"}");
      }
      return ;
    }

    HttpWrapper httpWrapper = new HttpWrapper();
    // All three endpoints are handed to sendHttpReq together in one array, in this order.
    String[] baseUrls = new String[]{
        "https://sdk.gamevendor.example/v3/pay/precharge/wechat",
        "https://sdk.gamevendor3.example/v3/pay/precharge/wechat",
        "https://sdk.gamevendor4.example/v3/pay/precharge/wechat"};
    httpWrapper.sendHttpReq(baseUrls, headers, paramsStr, HttpUtil.Method.POST, new HttpUtil.Callback() {
      @Override
      public void onSuccess(String response) {
        try {
          // A null body is handled like a transport error: the pre-order failure message is shown
          // and status "0" is reported.
          if (response == null) {
            QCSdkToolkit.showMessage(CtxUtil.getLocalizedString(R.string.qc_errcode_preorder_fail));

            if (callback != null) {
              JSONObject params = new JSONObject();
              params.put("status", "0");
              callback.execute(params.toString());
            }
            return ;
          }

          JSONObject jsonRes = new JSONObject(response);
          int code = jsonRes.getInt("code");
          // Any code other than 200 ends the flow here without contacting WeChat.
          if (200 != code) {
            final String title = jsonRes.optString("title");
            final String button = jsonRes.optString("button");
            // getString, not optString, so a non-200 reply without a message throws and falls to
            // the catch below, which reports status "0".
            final String respMessage = jsonRes.getString("message");
            // When both title and button are present, the failure is shown as a dialog on the UI
            // thread and the callback fires only when the user presses its button. Otherwise a
            // toast shows the message and the callback fires at once.
            if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(button)) {
              CtxUtil.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                  QCAlertDialog
                      .create(MsgDispatcher.getInstance().getGameActivity(), title, respMessage)
                      .setPositiveBtn(
                          button, new Runnable() {
                            @Override
                            public void run() {
                              try {
                                if (callback != null) {
                                  JSONObject params = new JSONObject();
                                  params.put("status", "0");
                                  callback.execute(params.toString());
                                }
                              }
                              catch (JSONException e) {
                                e.printStackTrace();
                              }
                            }
                          })
                      .show();
                }
              });
            }
            else {
              CtxUtil.showToast(jsonRes.getString("message"));

              if (callback != null) {
                JSONObject params = new JSONObject();
                params.put("status", "0");
                callback.execute(params.toString());
              }
            }

            return;
          }
          // These seven fields of data are copied unchanged into the PayReq; a missing one throws
          // and reports status "0" instead of launching WeChat.
          JSONObject data = jsonRes.getJSONObject("data");
          PayReq req = new PayReq();
          req.appId = data.getString("appid");
          req.partnerId = data.getString("partnerid");
          req.prepayId = data.getString("prepayid");
          req.nonceStr = data.getString("noncestr");
          req.timeStamp = data.getString("timestamp");
          req.packageValue = data.getString("package");
          req.sign = data.getString("sign");
          // On this path the callback is not called here; the outcome arrives later through
          // onPayResult.
          boolean result = mApi.sendReq(req);
          Log.d(TAG, "Wechat sendReq ret :" + result);
        }
        catch (JSONException e) {
          e.printStackTrace();

          try {
            if (callback != null) {
              JSONObject params = new JSONObject();
              params.put("status", "0");
              callback.execute(params.toString());
            }
          }
          catch (JSONException e2) {
            e2.printStackTrace();
          }
        }
      }

      @Override
      public void onError(int statusCode, String statusText, Exception exception) {
        QCSdkToolkit.printHttpError(TAG, statusCode, statusText, exception);
        QCSdkToolkit.showMessage(CtxUtil.getLocalizedString(R.string.qc_errcode_preorder_fail));

        try {
          if (callback != null) {
            JSONObject params = new JSONObject();
            params.put("status", "0");
            callback.execute(params.toString());
          }
        }
        catch (JSONException e) {
          e.printStackTrace();
        }
      }
    });

  }

  /**
   * Called by WXPayEntryActivity with the JSON status string; does nothing when no pay call has
   * stored a callback.
   */
  public void onPayResult(String result) {
    if (mCallback != null) {
      mCallback.execute(result);
    }
  }

  /**
   * 拉起微信小程序（正式版）
   *
   * @param userName
   * @param path
   */
  public boolean subscribeMiniProgram(String userName, String path) {
    // The two-argument form passes 0 as the mini program type.
    return subscribeMiniProgram(userName, path, 0);
  }

  /**
   * 拉起微信小程序
   *
   * @param userName
   * @param path
   * @param miniprogramType {@link com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram.Req#MINIPROGRAM_TYPE_RELEASE} 正式版
   *                        {@link com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram.Req#MINIPROGRAM_TYPE_TEST} 开发版
   *                        {@link com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram.Req#MINIPROGRAM_TYPE_PREVIEW} 体验版
   */
  public boolean subscribeMiniProgram(String userName, String path, int miniprogramType) {
    // Both checks below show a hint and return false without sending anything.
    if (!mApi.isWXAppInstalled()) {
      String hint = CtxUtil.getLocalizedString(R.string.qc_wechat_not_install);
      QCSdkToolkit.showMessage(hint);
      return false;
    }

    // 判断 mWxApi 是否支持小程序跳转
    boolean isSupport = mApi.getWXAppSupportAPI() >= 620823808;
    // The installed WeChat must report a supported API value at or above the fixed threshold just
    // above; a lower value refuses the mini program jump here.
    if (!isSupport){
      String hint = CtxUtil.getLocalizedString(R.string.qc_wechat_not_support);
      QCSdkToolkit.showMessage(hint);
      return false;
    }

    WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
    req.userName = userName; // 填小程序原始id
    // A null or empty path leaves req.path unset.
    if (!TextUtils.isEmpty(path)){
      req.path = path;                  //拉起小程序页面的可带参路径，不填默认拉起小程序首页
    }
    req.miniprogramType = miniprogramType;// 可选打开 开发版，体验版和正式版
    // The SDK's send result is passed straight back to the caller.
    boolean isSuc = mApi.sendReq(req);
    Log.i(TAG, "subscribeMiniProgram result：" + isSuc);
    return isSuc;
  }
}
