package com.mirotro.sdk.android.resource;

/**
 * Progress of a resource package extraction, on the main thread.
 */
public interface ExtractCallback {
    /**
     * @param progress 0..100
     */
    void onProgress(int progress);

    void onSuccess();

    void onError(String error);
}
