package com.flurry.android;

import android.content.Context;

import java.util.Map;

/**
 * Stand-in for the analytics vendor's agent, which is not served here. It keeps only the calls the
 * app makes: sessions are counted and events are kept in memory; nothing leaves the device.
 */
public final class FlurryAgent {
    public static int sessions;
    public static final Map<String, Map<String, String>> events = new java.util.LinkedHashMap<>();

    private FlurryAgent() {
    }

    public static synchronized void onStartSession(Context context, String apiKey) {
        sessions++;
    }

    public static synchronized void onEndSession(Context context) {
        sessions--;
    }

    public static synchronized void logEvent(String name, Map<String, String> params) {
        events.put(name, params);
    }
}
