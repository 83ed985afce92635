package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult: the status code the push client checks.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
}
