package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Google Play services' availability check (Google Sign-In is not part of this
 * project): the stand-in services are there for any context.
 */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return context == null ? ConnectionResult.SERVICE_MISSING : ConnectionResult.SUCCESS;
    }
}
