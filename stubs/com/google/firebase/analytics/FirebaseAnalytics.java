/*
 * Stand-in for Firebase Analytics (an analytics service, not rebuilt): it logs each event and
 * keeps them in order, as "name {params}", for a run to read.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAnalytics {
    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();
    public static final List<String> events = new ArrayList<>();

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void logEvent(String name, Bundle params) {
        StringBuilder line = new StringBuilder(name).append(" {");
        for (String key : params.keySet()) {
            line.append(key).append('=').append(params.get(key)).append(';');
        }
        String event = line.append('}').toString();
        Log.i("FirebaseAnalytics", event);
        synchronized (events) {
            events.add(event);
        }
    }
}
