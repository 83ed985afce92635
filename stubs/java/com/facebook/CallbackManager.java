package com.facebook;

import android.content.Intent;

/**
 * Stand-in for the Facebook SDK's callback manager, to which the game hands its activity results.
 * The stand-in answers without an activity, so no result is its own.
 */
public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    return false;
                }
            };
        }
    }
}
