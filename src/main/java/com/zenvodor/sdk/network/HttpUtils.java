/*
 * Sends JSON POST requests and hands back each answer as an HttpResponse. post queues the work on
 * a fixed pool; request builds the connection, writes params as a UTF-8 JSON body and parses a 200
 * body; the listener then runs on the main looper. Failures before a parsed answer become
 * responses with a ZenvodorCode code, so the listener is called for them too.
 */
package com.zenvodor.sdk.network;

import android.os.Handler;
import android.os.Looper;

import com.zenvodor.sdk.ZenvodorCode;
import com.zenvodor.sdk.utils.Logger;
import com.zenvodor.sdk.utils.Tools;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON POSTs to the aggregation server. Requests run on a small pool; the listener is called on
 * the main thread, with a ZenvodorCode code when the request fails before a server answer.
 */
public final class HttpUtils {

    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 15000;
    /**
     * At most three requests run at once; further ones wait in the pool's queue.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(3);
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private HttpUtils() {}

    public static void post(String url, Map<String, String> headers, Map<String, Object> params,
                            HttpListener listener) {
        executor.execute(() -> {
            HttpResponse response = request(url, headers, params);
            // The response is handed to the main thread, so listeners can touch views without
            // switching threads themselves.
            mainHandler.post(() -> listener.OnResponse(response));
        });
    }

    private static HttpResponse request(String url, Map<String, String> headers, Map<String, Object> params) {
        HttpURLConnection connection = null;
        String body = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json");
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            byte[] bytes = new JSONObject(params).toString().getBytes(StandardCharsets.UTF_8);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(bytes);
            }
            // Sends the request and waits for the status; a stall past the connect or read timeout
            // throws SocketTimeoutException.
            int status = connection.getResponseCode();
            // Only 200 counts: a 201 or 204 gives a network error with message "http 201" or "http
            // 204", and the body is not read.
            if (status != HttpURLConnection.HTTP_OK) {
                Logger.e("http " + status + " " + url);
                return new HttpResponse(ZenvodorCode.ZENVODOR_STATUS_NETWORK_ERROR, "http " + status, null, null);
            }
            try (InputStream in = connection.getInputStream()) {
                body = Tools.readString(in);
            }
            return HttpResponse.parse(body);
        } catch (SocketTimeoutException e) {
            return new HttpResponse(ZenvodorCode.ZENVODOR_STATUS_NETWORK_TIMEOUT, "network timeout", null, null);
        } catch (JSONException e) {
            Logger.e("not a JSON answer from " + url);
            // The raw body is kept as the JSON string, so a non-JSON answer can still be
            // inspected.
            return new HttpResponse(ZenvodorCode.ZENVODOR_STATUS_PARAM_JSON_ERROR, "json error", null, body);
        } catch (Exception e) {
            Logger.e("request failed: " + url + " " + e);
            return new HttpResponse(ZenvodorCode.ZENVODOR_STATUS_NETWORK_ERROR, "network error", null, null);
        } finally {
            // connection stays null when the URL could not be built or opened, e.g. a malformed
            // address.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
