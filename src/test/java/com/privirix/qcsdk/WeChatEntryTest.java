/*
 * Starts each WeChat entry activity the way WeChat would, with a request or response written into
 * the intent, and checks that it finishes; a paid result also shows a toast. fromWeChat supplies
 * the extras and checksum that WeChat's OpenSDK verifies before handing the message on.
 */
package com.privirix.qcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.privirix.qcsdk.basewx.wxapi.WXEntryActivity;
import com.privirix.qcsdk.plugin.wechat.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.a.b;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.robolectric.Robolectric;

/** WeChat enters the app through WXPayEntryActivity and WXEntryActivity. */
public class WeChatEntryTest extends SdkTestBase {

    /** WeChat starts the entry screen with its message, signed the way the WeChat SDK checks it. */
    private static <T extends Activity> T fromWeChat(Class<T> entry, Bundle message) {
        // content, sdkVersion and the package must be the same values given to b.a, or the
        // checksum will not match and the SDK will drop the message.
        String content = "weixin://sendresp?appid=wx0000000000000000";
        int sdkVersion = 638058496;
        Intent intent = new Intent(app(), entry).putExtras(message)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", sdkVersion)
                .putExtra("_mmessage_appPackage", "com.tencent.mm")
                .putExtra("_mmessage_checksum", b.a(content, sdkVersion, "com.tencent.mm"));
        // setup() runs create, start and resume, so the entry has handled its intent before the
        // caller reads isFinishing.
        return Robolectric.buildActivity(entry, intent).setup().get();
    }

    @Test
    public void payResultIsShownAndTheScreenCloses() {
        PayResp paid = new PayResp();
        paid.errCode = BaseResp.ErrCode.ERR_OK;
        Bundle message = new Bundle();
        paid.toBundle(message);
        assertTrue(fromWeChat(WXPayEntryActivity.class, message).isFinishing());
        assertEquals("支付成功", latestToast());
    }

    @Test
    public void wxEntryHandlesRequestsAndAnswers() {
        ShowMessageFromWX.Req show = new ShowMessageFromWX.Req();
        // An app-extend request carrying extInfo "level=3" and no file path.
        show.message = new WXMediaMessage(new WXAppExtendObject("level=3", (String) null));
        show.message.description = "来自微信";
        Bundle message = new Bundle();
        show.toBundle(message);
        assertTrue(fromWeChat(WXEntryActivity.class, message).isFinishing());

        SendMessageToWX.Resp shared = new SendMessageToWX.Resp();
        shared.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        // A fresh Bundle keeps the first request's fields from travelling with the response.
        message = new Bundle();
        shared.toBundle(message);
        assertTrue(fromWeChat(WXEntryActivity.class, message).isFinishing());
    }
}
