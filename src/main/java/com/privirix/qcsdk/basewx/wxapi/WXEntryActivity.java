/*
 * Receives intents sent back from WeChat through the OpenSDK, using an IWXAPI built from the
 * "WechatAppID" manifest meta-data. handleIntent hands each intent to the SDK, which calls onReq
 * or onResp. onResp turns the response code into a message string and a share result, and passes
 * them by reflection to a share delegate if that class is present. Every request and response path
 * ends with finish().
 */
package com.privirix.qcsdk.basewx.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.privirix.qcsdk.basewx.R;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static String TAG = "WXEntryActivity";

    private IWXAPI api;

    /**
     * Returns the meta-data value as a string, or null when the key is missing; any exception from
     * the lookup, including a missing meta-data bundle, is printed and also yields null.
     */
    public static String getManifestData(Context context, String key) {
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (applicationInfo.metaData.containsKey(key)) {
                return applicationInfo.metaData.get(key).toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A null app id from getManifestData is passed straight to the factory.
        api = WXAPIFactory.createWXAPI(this,  getManifestData(this, "WechatAppID"), true);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the newest intent when this activity is reused for a
        // later callback.
        setIntent(intent);

        handleIntent(intent);
    }

    private void handleIntent(Intent intent ){
        try {
            // The SDK call comes first and dispatches to onReq or onResp; the rest only logs
            // extras, and any exception is printed, not thrown.
            api.handleIntent(intent, this);
            if (intent == null){
                return;
            }
            //获取参数2种方式
            String wxTokenKey = intent.getStringExtra("wx_token_key");
            String appPackage = intent.getStringExtra("_mmessage_appPackage");
            Log.i(TAG,"1stringExtra ："+wxTokenKey);
            Log.i(TAG,"1stringExtra2 ："+appPackage);

            Bundle extras = intent.getExtras();
            if (extras == null){
                return;
            }
            // The command type defaults to 0 when the key is absent.
            int commandType = extras.getInt("_wxapi_command_type", 0);
            Log.i(TAG,"1extras i："+commandType);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    @Override
    public void onReq(BaseReq req) {
        Log.d(TAG, "onReq. getType："+req.getType());
        switch (req.getType()) {
            case ConstantsAPI.COMMAND_GETMESSAGE_FROM_WX:
                goToGetMsg();
                break;
            case ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX:
                goToShowMsg((ShowMessageFromWX.Req) req);
                break;
            default:
                break;
        }

        // Every request finishes the activity, whatever its type.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.d(TAG, "onResp. getType："+resp.getType());
        Log.d(TAG, "onResp. errCode："+resp.errCode);

        // Mini-program launch responses finish here and are never passed to the share delegate.
        if (resp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
            WXLaunchMiniProgram.Resp launchMiniProgramResp = (WXLaunchMiniProgram.Resp) resp;

            String msg = String.format("openid=%s\nextMsg=%s\nerrStr=%s",
                    launchMiniProgramResp.openId, launchMiniProgramResp.extMsg, launchMiniProgramResp.errStr);
            finish();
            return;
        }

        int messageId = -1;
        int shareResult = 0;
        // Maps the code to a message and a result: ERR_OK gives 1, a user cancel gives -1, and
        // denied, unsupported or any other code gives -2; for example ERR_AUTH_DENIED yields
        // qc_wx_errcode_deny and -2.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                messageId = R.string.qc_wx_errcode_success;
                shareResult = 1;
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                messageId = R.string.qc_wx_errcode_cancel;
                shareResult = -1;
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                messageId = R.string.qc_wx_errcode_deny;
                shareResult = -2;
                break;
            case BaseResp.ErrCode.ERR_UNSUPPORT:
                messageId = R.string.qc_wx_errcode_unsupported;
                shareResult = -2;
                break;
            default:
                messageId = R.string.qc_wx_errcode_unknown;
                shareResult = -2;
                break;
        }

        try{
            // The delegate is looked up by name, so a missing share plugin only raises a
            // ClassNotFoundException that is logged, and the activity still finishes.
            Class<?> clazz = Class.forName("com.privirix.qcsdk.share.plugin.WechatShareDelegate");
            // getInstance is static, so it is invoked with a null receiver.
            Object shareDelegate = clazz.getMethod("getInstance").invoke(null);
            if(null != shareDelegate){
                Method method = clazz.getMethod("shareCallbackData", int.class, int.class, String.class);
                JSONObject jo = new JSONObject();
                jo.put("code",resp.errCode);
                jo.put("message",WXEntryActivity.this.getString(messageId));
                // The JSON carries the raw WeChat error code and the localized message chosen
                // above.
                method.invoke(shareDelegate , 5 , shareResult , jo.toString());
            }
        } catch (ClassNotFoundException e){
            e.printStackTrace();
            Log.d(TAG,"onResp ClassNotFoundException："+e.getMessage());
        } catch (JSONException e){
            e.printStackTrace();
            Log.d(TAG,"onResp JSONException："+e.getMessage());
        } catch (Exception e){
            e.printStackTrace();
            Log.d(TAG,"onResp Exception："+e.getMessage());
        }

        finish();
    }

    private void goToGetMsg() {
        finish();
    }

    private void goToShowMsg(ShowMessageFromWX.Req showReq) {
        try{
            WXMediaMessage wxMsg = showReq.message;
            // A mediaObject of another type throws a ClassCastException, which the catch below
            // prints; finish runs either way.
            WXAppExtendObject obj = (WXAppExtendObject) wxMsg.mediaObject;

            StringBuffer msg = new StringBuffer(); // 组织一个待显示的消息内容
            msg.append("description: ");
            msg.append(wxMsg.description);
            msg.append("\n");
            msg.append("extInfo: ");
            msg.append(obj.extInfo);
            msg.append("\n");
            msg.append("filePath: ");
            msg.append(obj.filePath);
        }catch (Exception e){
            e.printStackTrace();
        }
        finish();
    }
}
