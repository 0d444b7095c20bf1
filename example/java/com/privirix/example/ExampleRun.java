/*
 * Drives the SDK start in a Robolectric run. It builds GameActivity, whose onCreate starts the
 * SDK, and then polls the main looper for up to 20 seconds. Each new toast is printed, and the run
 * stops at the first started Activity or at a showing agreement dialog. The account server is
 * started first and is stopped in finally, so every way out of the loop shuts it down.
 */
package com.privirix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.privirix.qcsdk.activity.R;
import com.privirix.stub.server.AccountServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the example game with the stand-in account server under Robolectric, the SDK's host
 * here, and prints what the game receives and what the SDK shows, up to the first screen the SDK
 * shows (the agreement on a fresh install). Started by the run command in README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        // Started before the Activity is built, because building it already starts the SDK.
        AccountServer server = AccountServer.start();
        try {
            Application app = RuntimeEnvironment.getApplication();
            // setup() runs create, start and resume, so initSDK has already been called when get()
            // returns.
            GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
            String toast = null;
            long end = System.currentTimeMillis() + 20000;
            while (System.currentTimeMillis() < end) {
                // Runs everything queued on the paused main looper, including work that worker
                // threads posted since the last pass; without it no posted toast, dialog or
                // Activity start would ever happen.
                shadowOf(Looper.getMainLooper()).idle();
                // Compared with the last printed text, so a toast that stays the latest across
                // many passes is printed only once.
                if (ShadowToast.getTextOfLatestToast() != null && !ShadowToast.getTextOfLatestToast().equals(toast)) {
                    toast = ShadowToast.getTextOfLatestToast();
                    System.out.println("[sdk] toast: " + toast);
                }
                // Takes the oldest recorded Activity start off the list, or null when none was
                // recorded.
                Intent screen = shadowOf(app).getNextStartedActivity();
                if (screen != null) {
                    System.out.println("[sdk] screen: " + screen.getComponent().getShortClassName());
                    return;
                }
                // The tag must match the one showAgreement passes when it shows the dialog.
                DialogFragment agreement = (DialogFragment) game.getFragmentManager()
                        .findFragmentByTag("WelcomeFragmentDialog");
                Dialog dialog = agreement == null ? null : agreement.getDialog();
                if (dialog != null && dialog.isShowing()) {
                    System.out.println("[sdk] agreement: "
                            + ((TextView) dialog.findViewById(R.id.welcome_title_text)).getText() + "\n"
                            + ((TextView) dialog.findViewById(R.id.welcome_clause_text)).getText());
                    return;
                }
                // The pause gives worker threads, such as HTTP requests, time to finish between
                // passes.
                Thread.sleep(50);
            }
            System.out.println("[sdk] nothing shown within 20 s");
        } finally {
            server.stop();
        }
    }
}
