/*
 * Fetches one URL with a blocking HTTP GET on AsyncTask's background thread and yields the whole
 * body as a UTF-8 string. Any failure, including a non-2xx status, is logged and becomes a null
 * result. The connection is released on every path.
 */
package com.quanevo.bfg.placeholder.server;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GET of the given URL off the main thread; the result is the response body, or null when the
 * request failed.
 */
public class RequestToServer extends AsyncTask<String, Void, String> {
    private static final String TAG = "RequestToServer";

    @Override
    protected String doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            int code = connection.getResponseCode();
            // Integer division keeps the hundreds digit. A 204 gives 2 and passes. A 404 gives 4
            // and is thrown to the catch below, which yields null.
            if (code / 100 != 2) {
                throw new java.io.IOException("HTTP " + code);
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            return body.toString("UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "GET " + urls[0] + " failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
