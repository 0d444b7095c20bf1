/*
 * Bitmap helpers that return null or do nothing when given null.
 */
package com.privirix.qcsdk.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtil {
    public static void recycleBitmap(Bitmap bitmap) {
        // The isRecycled check makes a second call on the same bitmap harmless.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /** Null when the file cannot be decoded. */
    public static Bitmap file2Bitmap(Activity activity, String path) {
        return path == null ? null : BitmapFactory.decodeFile(path);
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
        // Creates a new bitmap with bilinear filtering; the source bitmap is left as it is.
        return bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
