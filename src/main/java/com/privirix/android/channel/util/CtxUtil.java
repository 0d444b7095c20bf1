/*
 * Keeps one process-wide Context in a static field that init fills and every other helper reads,
 * so callers need not pass a context around. Toasts go through runOnUIThread, so they can be
 * requested from any thread.
 */
package com.privirix.android.channel.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Holds the application context set by the SDK start (init) and offers the helpers built on it:
 * main-thread posting, toasts, resources and manifest values. Before init, getAppContext is null
 * and the helpers that need it do nothing and return null / 0.
 */
public class CtxUtil {
    /**
     * Written only by init: the application context when one exists, otherwise the context that
     * was passed in.
     */
    private static Context appContext;

    public static void init(Context ctx) {
        // A null argument is ignored, so an earlier value stays in place.
        if (ctx == null) return;
        Context app = ctx.getApplicationContext();
        appContext = (app != null) ? app : ctx;
    }

    public static Context getAppContext() {
        return appContext;
    }

    /** Runs r at once on the main thread, otherwise posts it to the main looper. */
    public static void runOnUIThread(Runnable r) {
        // A thread without a looper gets null here, which never equals the main looper, so its
        // work is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            // Posts from one thread to the main looper run in the order they were posted.
            new Handler(Looper.getMainLooper()).post(r);
        }
    }

    public static void showToast(String msg) {
        showToast(msg, false);
    }

    /** longDuration true shows the toast for Toast.LENGTH_LONG. A null text shows nothing. */
    public static void showToast(final String msg, final boolean longDuration) {
        // Checked before posting, so nothing is queued without a context; the resource-id
        // overloads reach this check with null text when there is no context.
        if (msg == null || appContext == null) return;
        runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appContext, msg, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showToast(int stringResId) {
        showToast(getLocalizedString(stringResId), false);
    }

    public static void showToast(int stringResId, boolean longDuration) {
        showToast(getLocalizedString(stringResId), longDuration);
    }

    public static String getLocalizedString(int stringResId) {
        // An unknown id makes getString throw Resources.NotFoundException; it is not caught here.
        return appContext == null ? null : appContext.getString(stringResId);
    }

    @SuppressWarnings("deprecation")
    public static int getColor(int colorResId) {
        // Before init this returns 0, which cannot be told apart from a fully transparent colour.
        return appContext == null ? 0 : appContext.getResources().getColor(colorResId);
    }

    @SuppressWarnings("deprecation")
    public static Drawable getDrawable(int drawableResId) {
        return appContext == null ? null : appContext.getResources().getDrawable(drawableResId);
    }

    /** An application meta-data value as a string, or null when absent. */
    public static String getAppMetaDataString(String key) {
        if (appContext == null) return null;
        try {
            ApplicationInfo info = appContext.getPackageManager()
                    .getApplicationInfo(appContext.getPackageName(), PackageManager.GET_META_DATA);
            Bundle meta = info.metaData;
            // Meta-data can hold any type; String.valueOf turns an integer value 123 into "123".
            Object value = (meta == null) ? null : meta.get(key);
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getAppPackageName() {
        return appContext == null ? null : appContext.getPackageName();
    }

    public static boolean isDebuggable(Context ctx) {
        // Reads the debuggable flag from ctx's own ApplicationInfo; a null ctx gives false.
        return ctx != null && (ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }
}
