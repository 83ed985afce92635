package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK's entry point. The sign-in service is not rebuilt: logins and
 * shares are answered on this device. A test's own call to answerNextWith makes the next login or
 * share cancel ("cancel") or fail (any other text).
 */
public final class FacebookSdk {
    private static volatile String sNextAnswer = null;

    /**
     * Does nothing here; the SDK's sdkInitialize reads the app id from the manifest and sets
     * itself up.
     */
    public static void sdkInitialize(Context context) {
    }

    public static void answerNextWith(String outcome) {
        sNextAnswer = outcome;
    }

    /** The outcome the next answer gives (null for success), used once. */
    static synchronized String takeNextAnswer() {
        String outcome = sNextAnswer;
        sNextAnswer = null;
        return outcome;
    }

    /**
     * Answers callback on the main thread: success (after onSuccess has run), or the outcome a test
     * asked for.
     */
    public static <T> void answer(final FacebookCallback<T> callback, final T success, final Runnable onSuccess) {
        final String outcome = takeNextAnswer();
        new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (outcome == null)
                    onSuccess.run();
                if (callback == null)
                    return;
                if (outcome == null)
                    callback.onSuccess(success);
                else if (outcome.equals("cancel"))
                    callback.onCancel();
                else
                    callback.onError(new FacebookException(outcome));
            }
        });
    }
}
