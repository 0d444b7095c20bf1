/*
 * Static, stateless helpers that turn a Uri into a local file path, size a file or directory tree
 * in chosen units, take a normalised extension from a path, and scale a bitmap. convertUriToPath
 * tries the cheap answers first: the Uri's own path, then a MediaStore path. It copies the content
 * into the cache dir only when neither gives a readable file, and queryColumn serves both of its
 * column lookups.
 */
package com.privirix.qcsdk.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class UriUtil {
    /**
     * A file: URI gives its path. A content: URI gives the MediaStore DATA path when it names an
     * existing file, else its content is copied into the cache dir (keeping the display name, so
     * the extension survives) and that copy's path is returned. Null when nothing can be read.
     */
    public static String convertUriToPath(Context context, Uri uri) {
        if (uri == null) return null;
        String scheme = uri.getScheme();
        // A null scheme, as Uri.parse gives for a bare path like /sdcard/a.jpg, is treated like
        // file: and its path is returned as is.
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(scheme)) return null;

        ContentResolver resolver = context.getContentResolver();
        String data = queryColumn(resolver, uri, MediaStore.MediaColumns.DATA);
        // The DATA column may be missing or empty, or may name a file that does not exist or is a
        // directory, so it is used only when isFile() holds.
        if (!TextUtils.isEmpty(data) && new File(data).isFile()) {
            return data;
        }

        String name = queryColumn(resolver, uri, OpenableColumns.DISPLAY_NAME);
        if (TextUtils.isEmpty(name)) {
            String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(uri));
            // With no display name the copy is named upload_<millis> plus the extension the MIME
            // type maps to, so image/png gives upload_<millis>.png.
            name = "upload_" + System.currentTimeMillis() + (ext == null ? "" : "." + ext);
        }
        // getName() keeps only the last segment of the display name, so the copy always lands
        // directly in the cache dir, and a later copy with the same name overwrites it.
        File out = new File(context.getCacheDir(), new File(name).getName());
        InputStream in = null;
        OutputStream os = null;
        try {
            in = resolver.openInputStream(uri);
            if (in == null) return null;
            os = new FileOutputStream(out);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                os.write(buf, 0, n);
            }
            return out.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (in != null) in.close();
                if (os != null) os.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Reads one column from the first row of a query on the Uri; gives null when there is no
     * cursor, no row or no such column, or when the query throws, and always closes the cursor.
     */
    private static String queryColumn(ContentResolver resolver, Uri uri, String column) {
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, new String[]{column}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex(column);
                return idx < 0 ? null : cursor.getString(idx);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /** Size of a file, or the sum over a directory, in sizeType units: 1 B, 2 KB, 3 MB, 4 GB. */
    public static double getFileOrFilesSize(String path, int sizeType) {
        // A null path counts as 0 bytes; 5,242,880 bytes gives 5120.0 for type 2 and 5.0 for type
        // 3, and any type outside 2-4 gives plain bytes.
        long size = path == null ? 0 : sizeOf(new File(path));
        switch (sizeType) {
            case 2:
                return size / 1024.0;
            case 3:
                return size / (1024.0 * 1024);
            case 4:
                return size / (1024.0 * 1024 * 1024);
            default:
                return size;
        }
    }

    /**
     * Recurses through directories; a missing file counts as 0 through length(), and a directory
     * whose listing fails adds nothing.
     */
    private static long sizeOf(File f) {
        if (!f.isDirectory()) return f.length();
        long total = 0;
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) total += sizeOf(c);
        }
        return total;
    }

    /** The lower-case extension of the path ("jpeg" given as "jpg"), or "" without one. */
    public static String getMIMEType(String path) {
        if (path == null) return "";
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        // Only the last dot of the file name counts: archive.tar.GZ gives gz, while /a.b/c gives
        // an empty result because its name is just c.
        String ext = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.US);
        return "jpeg".equals(ext) ? "jpg" : ext;
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, float scale) {
        if (bitmap == null) return null;
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        // Both axes get the same factor with filtering, so 200x100 at 0.5 gives 100x50.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
