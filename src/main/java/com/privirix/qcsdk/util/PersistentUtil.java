/*
 * Each call looks up the preferences again from CtxUtil's app context, so nothing is cached here.
 * Without a context, reads return null and writes are silently dropped.
 */
package com.privirix.qcsdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.privirix.android.channel.util.CtxUtil;

/**
 * String key/value store kept in the SharedPreferences file "qcsdk_persistent" of the app
 * context, so values survive an SDK restart.
 */
public class PersistentUtil {
    private static final String PREFS_NAME = "qcsdk_persistent";
    private static PersistentUtil sInstance = new PersistentUtil();

    public static PersistentUtil getInstance() {
        return sInstance;
    }

    private SharedPreferences prefs() {
        Context ctx = CtxUtil.getAppContext();
        return ctx == null ? null : ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Null for an unset key (or before CtxUtil is set up). */
    public String getPersistentValue(String key) {
        SharedPreferences sp = prefs();
        return sp == null ? null : sp.getString(key, null);
    }

    public void setPersistentValue(String key, String value) {
        SharedPreferences sp = prefs();
        if (sp != null) {
            // commit writes to disk before it returns, so a value is stored by the time the caller
            // goes on, at the cost of blocking the calling thread.
            sp.edit().putString(key, value).commit();
        }
    }
}
