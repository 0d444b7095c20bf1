/*
 * All four level methods go through one synchronized write that opens, writes and closes the file
 * for each line, so no file handle stays open between calls. Until CtxUtil has an app context,
 * every line is dropped.
 */
package com.privirix.qcsdk.util;

import android.content.Context;

import com.privirix.android.channel.util.CtxUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The file side of QCLog: appends "timestamp level text" lines to files/qcsdk.log of the app.
 * The file starts over once it passes MAX_SIZE, so it stays small.
 */
public class Logger {
    private static final String LOG_FILE = "qcsdk.log";
    /**
     * 512 * 1024 = 524288 bytes.
     */
    private static final long MAX_SIZE = 512 * 1024;
    private static Logger sInstance = new Logger();
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    public static Logger getInstance() {
        return sInstance;
    }

    public void d(String text) {
        write("D", text);
    }

    public void i(String text) {
        write("I", text);
    }

    public void w(String text) {
        write("W", text);
    }

    public void e(String text) {
        write("E", text);
    }

    /**
     * Being synchronized keeps lines from mixing and keeps the shared SimpleDateFormat, which is
     * not thread-safe, on one thread at a time.
     */
    private synchronized void write(String level, String text) {
        Context ctx = CtxUtil.getAppContext();
        if (ctx == null) return;
        File file = new File(ctx.getFilesDir(), LOG_FILE);
        String line = dateFormat.format(new Date()) + " " + level + " " + text + "\n";
        FileOutputStream out = null;
        try {
            // The file is appended to while it is under 524288 bytes; once it reaches that size,
            // append is false, so the file is emptied and restarts with this line.
            out = new FileOutputStream(file, file.length() < MAX_SIZE);
            out.write(line.getBytes("UTF-8"));
        } catch (Exception e) {
            // Write errors are only printed, so logging never throws to its caller.
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
