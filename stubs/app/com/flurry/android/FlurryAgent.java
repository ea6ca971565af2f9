// Stand-in for Flurry's FlurryAgent (the library is not served here). It keeps the sessions and
// events in memory and sends nothing.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {

    public static String apiKey;
    public static int openSessions;
    public static final List<Map<String, String>> events = new ArrayList<>();

    private FlurryAgent() {
    }

    public static void init(Context context, String key) {
        apiKey = key;
    }

    public static void onStartSession(Context context, String key) {
        openSessions++;
    }

    public static void onEndSession(Context context) {
        openSessions--;
    }

    public static void logEvent(String event) {
        logEvent(event, new HashMap<String, String>());
    }

    public static void logEvent(String event, Map<String, String> parameters) {
        Map<String, String> entry = new HashMap<>(parameters);
        // Unlike Flurry, the event name is stored among the parameters under "event", replacing
        // any parameter of that name.
        entry.put("event", event);
        events.add(entry);
    }
}
