package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Firebase Analytics (not on the registries here): it records the events the app logs,
 * in order, readable through getEvents(), and writes them to the log while collection is enabled;
 * nothing is sent.
 */
public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    private boolean enabled = true;
    private final List<String> events = new ArrayList<String>();

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setUserProperty(String name, String value) {
        Log.d("FirebaseAnalytics", "property " + name + "=" + value);
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public synchronized void logEvent(String name, Bundle params) {
        events.add(name);
        if (enabled) {
            Log.d("FirebaseAnalytics", "event " + name + " " + params);
        }
    }

    /** The names of the events logged so far, oldest first. */
    public synchronized List<String> getEvents() {
        return new ArrayList<String>(events);
    }
}
