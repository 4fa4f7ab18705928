package com.zenvodor.sdk.network;

/**
 * Receives the answer of one request, on the main thread.
 */
public interface HttpListener {
    void OnResponse(HttpResponse response);
}
