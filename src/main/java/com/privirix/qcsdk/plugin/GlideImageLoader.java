/*
 * Decodes an image twice with BitmapFactory: first only the bounds, to pick a power-of-two sample
 * size from the requested width and height, then the pixels. Any read or decode failure yields
 * null.
 */
package com.privirix.qcsdk.plugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.qiyukf.unicorn.api.UnicornImageLoader;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Image loader handed to the customer-service library. It decodes local files and content/file URIs
 * with BitmapFactory (no Glide), scaled down by a power of two to about the asked size.
 */
public class GlideImageLoader implements UnicornImageLoader {
    private final Context mContext;

    public GlideImageLoader(Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    public Bitmap loadImageSync(String uri, int width, int height) {
        if (uri == null) {
            return null;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        decode(uri, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) {
            return null;
        }
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = 1;
        // Doubles the sample while halving once more still stays at or above both targets; a width
        // of 0 or less disables scaling, and a height of 0 or less only drops the height check.
        // Example: 4000x3000 asked at 1000x750 goes 1, 2, 4 and stops at 4, decoding 1000x750.
        while ((width > 0 && opts.outWidth / (opts.inSampleSize * 2) >= width)
                && (height <= 0 || opts.outHeight / (opts.inSampleSize * 2) >= height)) {
            opts.inSampleSize *= 2;
        }
        return decode(uri, opts);
    }

    private Bitmap decode(String uri, BitmapFactory.Options opts) {
        // Paths starting with / are read as files; everything else goes through the
        // ContentResolver as a URI.
        try (InputStream in = uri.startsWith("/") ? new FileInputStream(uri)
                : mContext.getContentResolver().openInputStream(Uri.parse(uri))) {
            return in == null ? null : BitmapFactory.decodeStream(in, null, opts);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
