package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Google Play services' availability check: this device has Play services.
 */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS here, whatever the device has.
        return ConnectionResult.SUCCESS;
    }
}
