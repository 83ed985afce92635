package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for Google Play services' instance ID: the push token of this app for each sender,
 * made here on first request and kept until deleteToken forgets it.
 */
public class InstanceID {
    private static final InstanceID INSTANCE = new InstanceID();
    private final Map<String, String> mTokens = new HashMap<String, String>();

    public static InstanceID getInstance(Context context) {
        return INSTANCE;
    }

    public synchronized String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        String key = authorizedEntity + "/" + scope;
        if (!mTokens.containsKey(key))
            mTokens.put(key, "token-" + UUID.randomUUID());
        return mTokens.get(key);
    }

    public synchronized void deleteToken(String authorizedEntity, String scope) throws IOException {
        mTokens.remove(authorizedEntity + "/" + scope);
    }
}
