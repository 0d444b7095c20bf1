/*
 * Finds resources by name at run time through getIdentifier, not through compiled resource
 * constants.
 */
package com.privirix.qcsdk.util;

import android.content.Context;

/**
 * Looks resources up by name in the context's package (0 / null when there is none).
 */
public class ResUtil {
    private static int getResId(Context context, String name, String type) {
        // getIdentifier returns 0 when no resource of that name and type exists; getLayout and
        // getId pass that 0 on to the caller.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getLayout(Context context, String name) {
        return getResId(context, name, "layout");
    }

    public static int getId(Context context, String name) {
        return getResId(context, name, "id");
    }

    public static String getString(Context context, String name) {
        int id = getResId(context, name, "string");
        // A 0 id is turned into null so that getString is never called with an invalid id.
        return id == 0 ? null : context.getString(id);
    }
}
