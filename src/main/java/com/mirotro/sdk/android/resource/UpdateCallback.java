package com.mirotro.sdk.android.resource;

/**
 * Answer of a resource package check.
 */
public interface UpdateCallback {
    /**
     * @param newVersion resource version of the newer package
     * @param fileSize   size of its zip in bytes
     */
    void onUpdateNeeded(int newVersion, long fileSize);

    void onNoUpdateNeeded();

    void onError(String error);
}
