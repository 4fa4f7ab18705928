/*
 * Runs HTTP work on a shared pool of three background threads and reports results back on the main
 * thread through callbacks. A JSON POST goes from post through createConnection (headers and
 * timeouts), createJsonData (recursive Map and Iterable conversion), sendRequest and
 * handleResponse, which reads a 200 body or turns any other status into an error. downloadFile
 * streams a GET response into a file and reports percentage progress. Every callback is posted to
 * mainHandler, so callers can touch views directly inside them. After release() shuts the pool
 * down, no further requests can be queued.
 */
package com.mirotro.sdk.android;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpUtils {
    private static final String TAG = "HttpUtils";
    /**
     * Both timeouts are in milliseconds (15 s each), and both POST and download connections use
     * them; the read timeout limits each wait for data, not the whole transfer.
     */
    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 15000;
    /**
     * At most three requests or downloads run at once, and further calls wait in the pool's queue.
     * The pool is static and final, so once release() shuts it down it cannot be restarted while
     * the class stays loaded.
     */
    private static final ExecutorService executorService = Executors.newFixedThreadPool(3);
    /**
     * Bound to the main looper, so every callback below runs on the UI thread, whichever pool
     * thread finished the work.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface HttpCallback {
        void onSuccess(String response);
        void onError(String error);
    }

    public interface DownloadCallback {
        void onProgress(int progress);
        void onSuccess(File file);
        void onError(String error);
    }

    public static void post(final String url, final Map<String, Object> dataMap, final HttpCallback callback) {
        post(url, dataMap, null, callback);
    }

    /**
     * Returns at once and runs the request on the pool. With a non-null callback, one of onSuccess
     * or onError is posted; a null callback just discards the outcome.
     */
    public static void post(final String url, final Map<String, Object> dataMap, final Map<String, String> headers, final HttpCallback callback) {
        executorService.execute(() -> {
            HttpURLConnection connection = null;
            try {
                connection = createConnection(url, headers);
                String requestData = createJsonData(dataMap);

                Log.d(TAG, "Request URL: " + url);
                Log.d(TAG, "Request Data: " + requestData);

                sendRequest(connection, requestData);
                handleResponse(connection, callback);
            } catch (Exception e) {
                Log.e(TAG, "POST request failed: " + e.getMessage());
                if (callback != null) {
                    mainHandler.post(() -> callback.onError(e.getMessage()));
                }
            } finally {
                // disconnect runs on every path, so the connection is released even after an
                // error.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    private static HttpURLConnection createConnection(String urlString) throws IOException {
        return createConnection(urlString, null);
    }

    /**
     * Opens but does not connect; the getOutputStream call in sendRequest triggers the connection.
     * Caller headers are applied after the defaults, so a caller entry such as Content-Type
     * replaces the JSON default. Entries with a null key or value are skipped.
     */
    private static HttpURLConnection createConnection(String urlString, Map<String, String> headers) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(CONNECT_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);

        connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
        connection.setRequestProperty("Accept", "application/json");

        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }
        }

        // setDoOutput must be set before getOutputStream can be used to write the body.
        connection.setDoOutput(true);
        connection.setDoInput(true);
        connection.setUseCaches(false);

        return connection;
    }

    private static String createJsonData(Map<String, Object> dataMap) throws JSONException {
        return createJsonObject(dataMap).toString();
    }

    /**
     * Nested Maps become objects and Iterables become arrays, recursively. For example,
     * {"a":1,"b":{"c":List.of(1,2)}} serializes to {"a":1,"b":{"c":[1,2]}}. A null value leaves
     * its key out, because org.json put removes the key on null.
     */
    private static JSONObject createJsonObject(Map<String, Object> map) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();

            if (value instanceof Map) {
                jsonObject.put(key, createJsonObject((Map<String, Object>) value));
            } else if (value instanceof Iterable) {
                jsonObject.put(key, createJsonArray((Iterable<?>) value));
            } else if (value instanceof String[] || value instanceof Object[]) {
                JSONArray jsonArray = new JSONArray();
                Object[] array = (Object[]) value;
                for (Object element : array) {
                    jsonArray.put(element);
                }
                jsonObject.put(key, jsonArray);
            } else {
                jsonObject.put(key, value);
            }
        }
        return jsonObject;
    }

    /**
     * Mirrors createJsonObject for sequences, so lists of maps or lists of lists nest to any
     * depth.
     */
    private static JSONArray createJsonArray(Iterable<?> iterable) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (Object item : iterable) {
            if (item instanceof Map) {
                jsonArray.put(createJsonObject((Map<String, Object>) item));
            } else if (item instanceof Iterable) {
                jsonArray.put(createJsonArray((Iterable<?>) item));
            } else {
                jsonArray.put(item);
            }
        }
        return jsonArray;
    }

    private static void sendRequest(HttpURLConnection connection, String requestData) throws IOException {
        try (OutputStream os = connection.getOutputStream()) {
            // Encoded as UTF-8 to match the charset declared in the Content-Type header.
            byte[] input = requestData.getBytes(StandardCharsets.UTF_8);
            os.write(input, 0, input.length);
            os.flush();
        }
    }

    private static void handleResponse(HttpURLConnection connection, HttpCallback callback) throws IOException {
        int responseCode = connection.getResponseCode();
        Log.d(TAG, "Response Code: " + responseCode);

        // Only 200 counts as success. Any other status, including other 2xx codes, goes to onError
        // with a message like "HTTP error code: 404", and the error body is not read.
        if (responseCode == HttpURLConnection.HTTP_OK) {
            StringBuilder response = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                // readLine drops line terminators, so a body of several lines arrives joined
                // without newlines.
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
            }

            String responseStr = response.toString();
            Log.d(TAG, "Response Data: " + responseStr);

            if (callback != null) {
                mainHandler.post(() -> callback.onSuccess(responseStr));
            }
        } else {
            String errorMsg = "HTTP error code: " + responseCode;
            Log.e(TAG, errorMsg);
            if (callback != null) {
                mainHandler.post(() -> callback.onError(errorMsg));
            }
        }
    }

    // 下载方法
    public static void downloadFile(String urlString, File destinationFile, DownloadCallback callback) {
        // Runs on the pool like post. callback is called without a null check, so it must be
        // non-null.
        executorService.execute(() -> {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(urlString);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(CONNECT_TIMEOUT);
                connection.setReadTimeout(READ_TIMEOUT);

                // 设置请求头，模拟浏览器
                connection.setRequestProperty("User-Agent", "Mozilla/5.0");
                connection.setRequestProperty("Accept", "*/*");  // 允许所有类型的响应
                connection.setRequestProperty("Connection", "keep-alive");

                connection.setDoInput(true);
                connection.setUseCaches(false);

                // 获取文件大小
                int fileSize = connection.getContentLength();
                Log.d(TAG, "File size: " + fileSize + " bytes");

                int responseCode = connection.getResponseCode();
                // Non-200 codes are turned into an IOException so they share the catch path below,
                // producing for example "Download failed: HTTP error code: 404".
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // 确保目标目录存在
                    File parentDir = destinationFile.getParentFile();
                    // Missing parent directories are created so the FileOutputStream below can
                    // open the target.
                    if (parentDir != null && !parentDir.exists()) {
                        parentDir.mkdirs();
                    }

                    try (InputStream input = connection.getInputStream();
                         FileOutputStream output = new FileOutputStream(destinationFile)) {

                        byte[] buffer = new byte[8192];
                        long totalBytesRead = 0;
                        int bytesRead;

                        // Each buffer read posts one progress update, so the same percentage may
                        // be reported several times.
                        while ((bytesRead = input.read(buffer)) != -1) {
                            output.write(buffer, 0, bytesRead);
                            totalBytesRead += bytesRead;

                            if (fileSize > 0) {
                                // totalBytesRead is a long, so totalBytesRead * 100 cannot
                                // overflow. Example: with fileSize 20000 and full 8192-byte reads,
                                // progress is 40 after 8192 bytes, 81 after 16384 and 100 after
                                // 20000, because integer division rounds down.
                                final int progress = (int) ((totalBytesRead * 100) / fileSize);
                                mainHandler.post(() -> callback.onProgress(progress));
                            }
                        }

                        mainHandler.post(() -> callback.onSuccess(destinationFile));
                    }
                } else {
                    throw new IOException("HTTP error code: " + responseCode);
                }
            } catch (Exception e) {
                Log.e(TAG, "Download failed: " + e.getMessage());
                // After an error, any file at destinationFile is deleted so no partial download is
                // left. On a non-200 status, this also removes a file that was already there
                // before the call.
                mainHandler.post(() -> callback.onError("Download failed: " + e.getMessage()));
                if (destinationFile.exists()) {
                    destinationFile.delete();
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    /**
     * Shuts the shared pool down. Queued tasks still run, but the executor rejects any later post
     * or downloadFile call.
     */
    public static void release() {
        executorService.shutdown();
    }
}
