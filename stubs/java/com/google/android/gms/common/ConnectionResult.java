package com.google.android.gms.common;

/** Stand-in for Google Play services' ConnectionResult (Google Sign-In is not part of this project): the result codes used. */
public final class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;

    private ConnectionResult() {}
}
