/*
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt). Login starts an activity for
 * result that a run or test answers: RESULT_OK with the extra "access_token" is a success,
 * RESULT_OK with "error" an error, anything else a cancel.
 */
package com.selrifen.v5.libs.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class CallbackManager {
    private final Map<Integer, ResultHandler> handlers = new HashMap<>();

    /** Takes the result of a request this manager knows; returns false for any other. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        ResultHandler handler = handlers.get(requestCode);
        if (handler == null) {
            return false;
        }
        handler.onActivityResult(resultCode, data);
        return true;
    }

    public void registerCallback(int requestCode, ResultHandler handler) {
        handlers.put(requestCode, handler);
    }

    public interface ResultHandler {
        void onActivityResult(int resultCode, Intent data);
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
