package com.mirotro.sdk.android.resource;

/**
 * Progress of a resource package download, on the main thread.
 */
public interface DownloadCallback {
    /**
     * @param progress  0..100
     * @param speedText current speed, e.g. "512KB/s" or "1.2MB/s"
     */
    void onProgress(int progress, String speedText);

    void onError(String error);

    void onSuccess();
}
