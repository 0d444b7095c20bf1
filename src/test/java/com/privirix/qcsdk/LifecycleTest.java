/*
 * Drives the SDK's lifecycle hooks after a guest login in guest mode 2. A forwarded storage grant
 * copies the guest's file to external storage, pause and resume keep the heartbeat going, and
 * destroy stops it. The heartbeat is counted through its callback under FuncReportHeart.
 */
package com.privirix.qcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;

import com.privirix.qcsdk.activity.SDKPubConst;

import org.junit.Test;

import java.io.File;
import java.time.Duration;

/** The game's onResume, onPause, onDestroy and onRequestPermissionsResult. */
public class LifecycleTest extends SdkTestBase {

    private static void aMinutePasses() throws Exception {
        // Idles the main looper 61 seconds, just past a full minute, then settles.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        settle();
    }

    @Test
    public void gameLifecycleHooks() throws Exception {
        loginGuest("{\"guest_mode\":2}");
        // the new guest's credentials are copied to storage once the game hands on the grant
        File copy = new File(Environment.getExternalStorageDirectory(), "qcsdk/guest_1001");
        assertFalse(copy.exists());
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(app()).grantPermissions(storage);
        // new int[1] is {0}, PERMISSION_GRANTED, for the one storage permission.
        QCPlatform.getInstance().onRequestPermissionsResult(SDKPubConst.RC_GuestStorage, storage, new int[1]);
        assertTrue(copy.exists());

        // pause and resume leave the heartbeat running; destroy stops it
        QCPlatform.getInstance().onPause();
        QCPlatform.getInstance().onResume();
        aMinutePasses();
        waitUntil("heartbeat", () -> callbacks(SDKPubConst.FuncReportHeart).size() == 1);
        assertEquals(0, callbacks(SDKPubConst.FuncReportHeart).get(0).getInt("result"));
        QCPlatform.getInstance().onDestroy();
        aMinutePasses();
        // A further minute after onDestroy adds no heartbeat callback.
        assertEquals(1, callbacks(SDKPubConst.FuncReportHeart).size());
    }
}
