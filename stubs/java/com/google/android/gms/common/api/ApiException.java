package com.google.android.gms.common.api;

/** Stand-in for Google Play services' ApiException (Google Sign-In is not part of this project): a failed call's status. */
public class ApiException extends Exception {
    private final Status status;

    public ApiException(Status status) {
        super(status.getStatusCode() + ": " + status);
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }

    public int getStatusCode() {
        return status.getStatusCode();
    }
}
