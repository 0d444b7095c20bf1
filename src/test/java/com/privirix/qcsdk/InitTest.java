/*
 * Covers start-up: the privacy agreement and what agreeing stores, skipping it when the stored
 * versions are current, and the update dialog when the server raises a version. It also covers
 * init failing on a config missing a required key, and how permission hints follow permissions.
 * The agreement state lives in PersistentUtil keys set to "1", which lets a later start skip the
 * dialog.
 */
package com.privirix.qcsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.privirix.qcsdk.activity.HomeActivity;
import com.privirix.qcsdk.activity.R;
import com.privirix.qcsdk.util.PersistentUtil;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Collections;

public class InitTest extends SdkTestBase {

    @Test
    public void initShowsAgreementAndAgreeOpensLogin() throws Exception {
        startGame("{\"guest_mode\":1}");
        agree();
        assertNotNull(nextScreen(HomeActivity.class));
        // Agreeing records the privacy key as "1" and goes on to HomeActivity.
        assertEquals("1", PersistentUtil.getInstance().getPersistentValue("welcome_agree_privacy"));
    }

    @Test
    public void checkPrivacyStoresAgreedVersionsAndOpensNoLogin() throws Exception {
        game = Robolectric.buildActivity(Game.class).setup().get();
        // checkPrivacy replaces a full start here, so agreeing stores all three keys but opens no
        // login screen and sends no login callback.
        QCPlatform.checkPrivacy(game, "{}", game);
        agree();
        settle();
        for (String key : new String[]{"welcome_agree_svc_protocol", "welcome_agree_privacy", "welcome_agree_children_privacy"}) {
            assertEquals(key, "1", PersistentUtil.getInstance().getPersistentValue(key));
        }
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertTrue(game.login.isEmpty());
    }

    @Test
    public void currentVersionsSkipAgreementAndRaisedVersionShowsUpdate() throws Exception {
        startGame("{\"guest_mode\":1}");
        agree();
        nextScreen(HomeActivity.class);

        startGame("{\"guest_mode\":1}");   // next start: the stored versions are current
        nextScreen(HomeActivity.class);
        assertNull(agreement());

        // Raising privacy_version above the stored value brings the dialog back with the update
        // title.
        server.setConfig("privacy_version", 2);
        startGame("{\"guest_mode\":1}");
        waitUntil("agreement", () -> agreement() != null && agreement().getDialog() != null);
        TextView title = agreement().getDialog().findViewById(R.id.welcome_title_text);
        assertEquals(app().getString(R.string.qc_title_protocol_update), title.getText().toString());
    }

    @Test
    public void configWithoutARequiredKeyFailsInit() throws Exception {
        server.setConfig("is_guest", null);
        startGame("{}");
        // With is_guest removed from the server config, init reports result -2 and stays in the
        // failed state.
        assertEquals(-2, awaitCallback(1, 1).getInt("result"));
        assertEquals(QCConfigManager.InitStateFailed, QCConfigManager.getInstance().getServerConfigs().getInitState());
    }

    @Test
    public void clearedPermissionsTakeTheirHints() {
        QCConfigManager.GameSettings settings = QCConfigManager.getGameSettingsInst();
        settings.addPermission("a");
        settings.addPermissionHint("hint a");
        // clearPermissions drops the hints along with the permissions, so only the hint added
        // afterwards remains.
        settings.clearPermissions();
        settings.addDefaultPermissionAndHint("b", "hint b");
        assertEquals(Collections.singletonList("hint b"), settings.getPermissionHints());
    }
}
