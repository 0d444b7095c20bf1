/*
 * Sends one HTTP request and reports one outcome. sendHttpRequest only hands the work to a shared
 * pool, so it returns at once. sendHttpReqSync does the work: it opens the connection, sends an
 * optional body, reads the status, then reads either the reply or the error stream. Status, body
 * and error are collected first and delivered after the connection is closed, so a non-null
 * callback is called exactly once and never while the connection is still open.
 */
package com.privirix.android.channel.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeoutException;

/**
 * HTTP client on HttpURLConnection. sendHttpRequest runs on a worker thread and calls back there;
 * sendHttpReqSync runs and calls back on the caller's thread. A 2xx reply goes to onSuccess (body
 * passed through encFunc.decode when given); anything else to onError with the HTTP status (or -1
 * when no status was read) and a non-null exception. A connect/read timeout is reported as
 * java.util.concurrent.TimeoutException.
 */
public class HttpUtil {
    /**
     * Both timeouts are in milliseconds.
     */
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 15000;

    /**
     * Threads are created on demand and reused while idle. They are daemon threads, so pending
     * requests do not keep the process from exiting.
     */
    private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "HttpUtil");
            t.setDaemon(true);
            return t;
        }
    });

    public enum Method {GET, POST, PUT}

    public interface Callback {
        void onSuccess(String response);

        void onError(int code, String msg, Exception e);
    }

    /** Body codec: encode is applied to the request body, decode to the reply body. */
    public interface EncFunc {
        String encode(String s);

        String decode(String s);
    }

    /** tag is not used. */
    public static void sendHttpRequest(final String url, final Map<String, String> headers, final String content,
                                       final Method method, final EncFunc encFunc, final Object tag, final Callback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The whole request and its callback run on the pool thread; a callback that
                // touches views must post its work to the main thread, for example with
                // CtxUtil.runOnUIThread.
                sendHttpReqSync(url, headers, content, method, encFunc, tag, callback);
            }
        });
    }

    public static void sendHttpReqSync(String url, Map<String, String> headers, String content,
                                       Method method, EncFunc encFunc, Object tag, Callback callback) {
        // Stays -1 when the failure comes before a status is read, such as a malformed URL or a
        // refused connection.
        int status = -1;
        String body = null;
        Exception error = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setUseCaches(false);
            // A null method is sent as GET.
            conn.setRequestMethod(method == null ? "GET" : method.name());
            if (headers != null) {
                for (Map.Entry<String, String> h : headers.entrySet()) {
                    // Entries with a null key or value are skipped.
                    if (h.getKey() != null && h.getValue() != null) conn.setRequestProperty(h.getKey(), h.getValue());
                }
            }
            // A GET carries no body (HttpURLConnection would turn it into a POST).
            if (content != null && method != Method.GET) {
                // The body is encoded before it is measured, so the fixed length matches the bytes
                // actually sent.
                byte[] bytes = (encFunc != null ? encFunc.encode(content) : content).getBytes("UTF-8");
                conn.setDoOutput(true);
                // Set after the caller's headers, so it replaces any Content-Type given in
                // headers.
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setFixedLengthStreamingMode(bytes.length);
                OutputStream os = conn.getOutputStream();
                try {
                    os.write(bytes);
                } finally {
                    os.close();
                }
            }
            // This is where the request is actually sent and the reply headers are read; connect
            // and read timeouts are raised here.
            status = conn.getResponseCode();
            if (status >= 200 && status < 300) {
                body = readAll(conn.getInputStream());
                if (encFunc != null) body = encFunc.decode(body);
            } else {
                // The error stream can be null, which readAll turns into "", so the message ends
                // after the status text, as in "HTTP 404 Not Found".
                String errBody = readAll(conn.getErrorStream());
                error = new IOException("HTTP " + status + " " + conn.getResponseMessage()
                        + (errBody.isEmpty() ? "" : ": " + errBody));
            }
        } catch (SocketTimeoutException e) {
            error = new TimeoutException("timeout: " + url);
            error.initCause(e);
        } catch (Exception e) {
            error = e;
        } finally {
            // Runs on success and on failure, after the body has been read.
            if (conn != null) conn.disconnect();
        }
        // Without a callback the outcome is dropped.
        if (callback == null) return;
        if (error == null) {
            callback.onSuccess(body);
        } else {
            callback.onError(status, error.getMessage(), error);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        // A null stream reads as "".
        if (in == null) return "";
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
            // Always decoded as UTF-8, whatever charset the reply declares.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
