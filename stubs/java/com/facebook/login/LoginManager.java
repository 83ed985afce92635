package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;

import java.util.Collection;
import java.util.HashSet;

/**
 * Stand-in for the Facebook SDK's login: a login is granted the permissions asked for, in a token
 * that becomes the current one, and answered through the registered callback.
 */
public class LoginManager {
    private static final LoginManager INSTANCE = new LoginManager();
    private FacebookCallback<LoginResult> mCallback = null;

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        // The callbackManager is ignored and a later registration replaces this one; the SDK
        // answers through the manager's onActivityResult.
        mCallback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final AccessToken token = new AccessToken(new HashSet<String>(permissions));
        FacebookSdk.answer(mCallback, new LoginResult(), new Runnable() {
            @Override
            public void run() {
                AccessToken.setCurrentAccessToken(token);
            }
        });
    }
}
