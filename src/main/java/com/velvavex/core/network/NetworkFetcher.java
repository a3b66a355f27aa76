/*
 * Checks connectivity and runs blocking HTTP GETs whose outcome is packed into a BroadcastInfo
 * rather than thrown. fetch opens the connection, adds any headers, rejects non-200 replies before
 * reading, copies the body through a 4 KB buffer and decodes it as UTF-8. Every IOException
 * becomes the -9 result, and the connection is disconnected on every path.
 */
package com.velvavex.core.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velvavex.core.broadcast.BroadcastInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Plain HTTP GET for small text files. A result's serialNumber is 0 with the body in message, or
 * an error code: -9 when the server can't be reached, -8 for a status other than 200.
 */
public class NetworkFetcher {

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both count as offline.
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    /**
     * Blocks until the body is read, so it runs off the main thread.
     *
     * @param headers extra request headers, or null
     */
    public static BroadcastInfo fetch(String url, Map<String, String> headers) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Connect and read each get 15 seconds; a timeout surfaces as an IOException and so as
            // -9.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // getResponseCode sends the request; a non-200 reply returns here, and the finally
            // block still disconnects.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return new BroadcastInfo(-8, "");
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                body.write(buffer, 0, n);
            }
            in.close();
            // The charset is fixed, so a body in another encoding is decoded as UTF-8 anyway.
            return new BroadcastInfo(0, body.toString("UTF-8"));
        } catch (IOException e) {
            return new BroadcastInfo(-9, "");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
