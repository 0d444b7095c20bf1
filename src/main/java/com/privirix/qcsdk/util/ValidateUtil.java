/*
 * Loads the properties when an activity is given and checks that kGameId is present and all
 * digits. When params are passed, it also checks that they parse as a JSON object; each failure is
 * one error line prefixed with apiName.
 */
package com.privirix.qcsdk.util;

import android.app.Activity;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Checks the game's set-up before the SDK starts. Faults are only logged, naming the caller; the
 * start goes on.
 */
public class ValidateUtil {
    private static final String TAG = "ValidateUtil";

    public static void validateInitializeCredentials(Activity activity, String params, String apiName) {
        if (activity != null) {
            // init loads qcsdk.properties only once.
            PropertiesUtil.init(activity);
        }
        String gameId = PropertiesUtil.getPropertyValue("kGameId");
        if (TextUtils.isEmpty(gameId) || !TextUtils.isDigitsOnly(gameId)) {
            QCLog.e(TAG, apiName + ": kGameId in qcsdk.properties is missing or not a number: " + gameId);
        }

        // Game params are optional; when given they must be a JSON object.
        if (!TextUtils.isEmpty(params)) {
            try {
                // A JSON array or a bare value is refused here too, as only an object parses.
                new JSONObject(params);
            } catch (Exception e) {
                QCLog.e(TAG, apiName + ": params are not JSON: " + params);
            }
        }
    }
}
