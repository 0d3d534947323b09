/*
 * Static helpers around the main thread: a Handler on the main looper carries both delayed
 * runnables and the results of loadUrlToByteArray, which does its network work on a new thread for
 * each call. Close failures are logged as warnings and swallowed. Load failures reach the
 * completion as a status and a message, not as exceptions.
 */
package com.nordalio.api;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Small helpers: closing quietly, running later on the main thread, and loading a URL.
 */
public class Util {

    private static final String TAG = "UgiUtil";

    public interface LoadUrlToByteArrayCompletion {
        void exec(byte[] data, int statusCode, String errorMessage);
    }

    /**
     * Bound to the main looper when the class loads, so anything posted runs on the main thread,
     * whatever thread posts it.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** Closes, ignoring null and any IOException. */
    public static void silentClose(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                Log.w(TAG, "close failed", e);
            }
        }
    }

    public static void runOnMainThreadDelayed(long delayMs, Runnable r) {
        // Even a delay of 0 runs r later from the main thread's queue, never inline.
        MAIN.postDelayed(r, delayMs);
    }

    /**
     * Loads the URL on a worker thread, sending body (if any) with the method, and gives the completion the
     * response, its status code and, on failure, a message, on the main thread. A failed connection is
     * status 0.
     */
    public static void loadUrlToByteArray(final String url, final String method, final byte[] body, final String contentType,
                                          final int timeoutSeconds, final LoadUrlToByteArrayCompletion completion) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] data = null;
                int status = 0;
                String error = null;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setRequestMethod(method);
                    // Seconds become milliseconds and apply separately to connecting and to each
                    // read: 30 becomes 30000 ms for each.
                    connection.setConnectTimeout(timeoutSeconds * 1000);
                    connection.setReadTimeout(timeoutSeconds * 1000);
                    if (body != null) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", contentType);
                        OutputStream out = connection.getOutputStream();
                        out.write(body);
                        out.close();
                    }
                    status = connection.getResponseCode();
                    // Statuses of 400 and above carry their body on the error stream, which may be
                    // null; in that case data is empty rather than null.
                    InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    if (in != null) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            bytes.write(buffer, 0, n);
                        }
                        in.close();
                    }
                    data = bytes.toByteArray();
                    // Any status but 200, including other 2xx codes, gets an error text such as
                    // "404 Not Found", while data still holds the body.
                    if (status != 200) {
                        error = status + " " + connection.getResponseMessage();
                    }
                } catch (IOException e) {
                    // After an I/O failure, data stays null unless reading had finished; status
                    // stays 0 if no response code was read, or keeps the code when reading the
                    // body failed.
                    error = e.toString();
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                // Logs at any level above None, and only the method, URL, status and error, never
                // the body.
                if (UgiServer.getSingleton().getDebugLevel() != UgiServer.DebugLevels.None) {
                    Log.i(TAG, method + " " + url + ": " + status + (error != null ? " " + error : ""));
                }
                // Final copies so the anonymous Runnable can capture them.
                final byte[] finalData = data;
                final int finalStatus = status;
                final String finalError = error;
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        completion.exec(finalData, finalStatus, finalError);
                    }
                });
            }
        }).start();
    }
}
