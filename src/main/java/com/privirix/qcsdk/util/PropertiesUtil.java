/*
 * Loads key/value settings from the qcsdk.properties asset once and answers lookups from that one
 * static Properties object. init must run before getPropertyValue.
 */
package com.privirix.qcsdk.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesUtil {
    private static String PROPERTIES_FILE = "qcsdk.properties";
    private static Properties properties;

    public static void init(Context context) {
        try {
            if (null == properties) {
                // The object is assigned before the asset is opened. If opening or loading fails,
                // later init calls do nothing and every lookup sees an empty set.
                properties = new Properties();
                InputStream in = context.getAssets().open(PROPERTIES_FILE);
                try {
                    properties.load(in);
                } finally {
                    in.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for a missing key, and "" when init was never called and the lookup throws.
     */
    public static String getPropertyValue(String key) {
        String value = "";
        try {
            value = properties.getProperty(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }
}
