/*
 * Tests realNameAuth through RealNameActivity after a password login of an unverified player: a
 * valid ID verifies the account, an expired token ends in logout, and repeated refusals lead to
 * ArtificialCertificationActivity, where two gallery photos are uploaded and the application is
 * sent. Results are read from the game's realName list, toasts, dialog text and the logged
 * callbacks.
 */
package com.privirix.qcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.privirix.qcsdk.activity.ArtificialCertificationActivity;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.activity.RealNameActivity;
import com.privirix.qcsdk.misc.QCAccountDesc;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** realNameAuth(). */
public class RealNameTest extends SdkTestBase {

    private RealNameActivity openForm() throws Exception {
        drainStarted();   // passes over the real-name screen the login of an unverified player opened
        QCPlatform.getInstance().realNameAuth();
        return nextScreen(RealNameActivity.class);
    }

    @Test
    public void validIdVerifiesTheAccount() throws Exception {
        loginOnScreen("13800000001", null);
        RealNameActivity form = openForm();
        // Submit starts disabled while both fields are empty.
        assertFalse(form.findViewById(R.id.btn_submit).isEnabled());
        type(form, R.id.input_name, "张三");
        type(form, R.id.input_id_card, ADULT_ID);
        tap(form, R.id.btn_submit);
        waitUntil("real-name callback", () -> !game.realName.isEmpty());
        assertEquals(0, game.realName.get(0).getInt("result"));
        assertEquals("实名认证成功", latestToast());
        assertTrue(form.isFinishing());
        // The flag is read from the current account, so the check covers the SDK's account state
        // as well as the callback.
        assertTrue(QCAccountDesc.getCurrAcct().isRealName());
    }

    /** An expired session is no wrong data: confirming the server's message logs the player out. */
    @Test
    public void expiredSessionEndsInLogout() throws Exception {
        // A short token lifetime lets the test type first, then wait until the account reports the
        // token expired, and only then submit.
        server.setTokenLifetime(3);
        loginOnScreen("13800000003", null);
        RealNameActivity form = openForm();
        type(form, R.id.input_name, "张三");
        type(form, R.id.input_id_card, ADULT_ID);
        waitUntil("token expiry", () -> QCAccountDesc.getCurrAcct().isJwtExpired());
        tap(form, R.id.btn_submit);
        assertEquals("登录已过期，请重新登录", tapDialog(R.id.btn_confirm));
        waitUntil("logout", () -> !game.logout.isEmpty());
        // The confirm leads to logout, and the same submit also reports -2 on the real-name
        // callback.
        assertEquals(-2, game.realName.get(0).getInt("result"));
        assertTrue(form.isFinishing());
    }

    /** Refusals show the server's message; from the third one the user may ask for a manual check. */
    @Test
    public void thirdRejectionLeadsToManualCertification() throws Exception {
        loginOnScreen("13800000002", null);
        RealNameActivity form = openForm();
        type(form, R.id.input_name, "张三");
        // The server refuses this ID; the same fields are submitted three times without retyping.
        type(form, R.id.input_id_card, "110105194912310021");
        for (int i = 1; i <= 3; i++) {
            tap(form, R.id.btn_submit);
            String text = tapDialog(R.id.btn_confirm);
            assertTrue(text, text.startsWith("身份证号码校验失败，请核对后重新输入"));
            // Only the third refusal mentions manual checking and renames the confirm button; each
            // refusal adds one -2 result, so the list length follows the loop counter.
            assertEquals(i == 3, text.contains("人工认证"));
            assertEquals(i == 3 ? "去人工认证" : "确定",
                    ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm)).getText().toString());
            assertEquals(i, game.realName.size());
            assertEquals(-2, game.realName.get(i - 1).getInt("result"));
        }
        // Confirming the third dialog is what starts the manual screen.
        ArtificialCertificationActivity manual = nextScreen(ArtificialCertificationActivity.class);

        // the gallery asks for storage first; the user allows it and picks the front photo
        tap(manual, R.id.img1);
        // The storage request is granted and answered with zeroed grant codes
        // (PERMISSION_GRANTED); only after that is the gallery intent taken.
        ShadowActivity.PermissionsRequest ask = shadowOf(manual).getLastRequestedPermission();
        shadowOf(app()).grantPermissions(ask.requestedPermissions);
        manual.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[ask.requestedPermissions.length]);
        pickPhoto(manual, "front.png");
        tap(manual, R.id.img2);
        pickPhoto(manual, "hold.jpg");

        tapText(manual, "提交");
        // The screen closes once the server takes the application, and the outcome is the first
        // logged callback of type 27.
        waitUntil("manual application", () -> manual.isFinishing());
        assertEquals("提交成功，请等待人工审核", latestToast());
        assertEquals(0, callbacks(27).get(0).getInt("result"));
    }

    /** The gallery returns a picture the test writes; the screen uploads it at once. */
    private void pickPhoto(Activity screen, String name) throws Exception {
        // The gallery is started for a result, so its intent comes from the for-result queue and
        // is answered through receiveResult.
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File file = new File(app().getCacheDir(), name);
        // A real 16x12 image is written in the format that matches the file name's extension, so
        // the screen reads and uploads an actual file.
        ImageIO.write(new BufferedImage(16, 12, BufferedImage.TYPE_INT_RGB), name.endsWith("png") ? "png" : "jpg", file);
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        View progress = screen.findViewById(R.id.progress_bar);
        // The progress bar shows right after the result and hides when the upload ends; polling it
        // takes the place of a callback.
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitUntil("upload of " + name, () -> progress.getVisibility() == View.GONE);
        assertEquals("上传成功", latestToast());
    }
}
