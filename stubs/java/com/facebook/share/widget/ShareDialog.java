package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Facebook SDK's share dialog: showing content posts it for the logged-in user,
 * answered through the registered callback with the post's id; every post is kept in posted.
 */
public class ShareDialog {
    public static final List<ShareContent> posted = Collections.synchronizedList(new ArrayList<ShareContent>());
    private FacebookCallback<Sharer.Result> mCallback = null;

    public ShareDialog(Activity activity) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        // The callbackManager is ignored here, unlike the SDK, which answers through the manager's
        // onActivityResult.
        mCallback = callback;
    }

    public static boolean canShow(Class<? extends ShareContent> contentType) {
        return true;
    }

    public void show(final ShareContent content) {
        final String postId = AccessToken.getCurrentAccessToken() == null ? "" : "post-" + (posted.size() + 1);
        FacebookSdk.answer(mCallback, new Sharer.Result(postId), new Runnable() {
            @Override
            public void run() {
                posted.add(content);
            }
        });
    }
}
