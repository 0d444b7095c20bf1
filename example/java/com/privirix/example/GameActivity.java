/*
 * Ties the SDK to the game Activity's lifecycle. onCreate starts the SDK with GAME_PARAMS, using
 * this Activity as both host and callback. Resume, pause, destroy and permission results are
 * forwarded to the QCPlatform instance. The four callbacks print the JSON message each result
 * carries.
 */
package com.privirix.example;

import android.app.Activity;
import android.os.Bundle;

import com.privirix.qcsdk.QCPlatform;
import com.privirix.qcsdk.misc.QCSDKCallback;

/**
 * The example game's part: its Activity starts the SDK and prints what the SDK hands back.
 */
public class GameActivity extends Activity implements QCSDKCallback {

    /**
     * Passed as gameParams to initSDK; any setting the SDK reads that is absent from this JSON
     * keeps its default.
     */
    public static final String GAME_PARAMS = "{\"guest_mode\":1,\"login_after_init\":true,"
            + "\"game_version\":\"1.0.0\",\"guest_threshold\":3600,\"guest_alert_threshold\":600}";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        QCPlatform.initSDK(this, GAME_PARAMS, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        QCPlatform.getInstance().onResume();
    }

    @Override
    protected void onPause() {
        // The SDK is told before the framework's own pause and destroy steps run, the reverse of
        // onResume, where super comes first.
        QCPlatform.getInstance().onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        QCPlatform.getInstance().onDestroy();
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for every request code go to the SDK, which decides which ones are its own.
        QCPlatform.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void logoutCallback(String message) {
        System.out.println("[game] logoutCallback " + message);
    }

    @Override
    public void loginCallback(String message) {
        System.out.println("[game] loginCallback " + message);
    }

    @Override
    public void bindAccountCallback(String message) {
        System.out.println("[game] bindAccountCallback " + message);
    }

    @Override
    public void realNameCallback(String message) {
        System.out.println("[game] realNameCallback " + message);
    }
}
