package com.facebook;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Facebook SDK's access token: the one the last login on this device gave.
 */
public class AccessToken {
    private static AccessToken sCurrent = null;
    private final Set<String> mPermissions;

    public AccessToken(Set<String> permissions) {
        mPermissions = Collections.unmodifiableSet(new HashSet<String>(permissions));
    }

    public static synchronized AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    public static synchronized void setCurrentAccessToken(AccessToken token) {
        // The token is held only in memory here; the SDK also caches it on the device.
        sCurrent = token;
    }

    public Set<String> getPermissions() {
        return mPermissions;
    }
}
