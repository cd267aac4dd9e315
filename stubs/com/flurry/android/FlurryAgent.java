/*
 * Replacement for the Flurry analytics agent: the served versions lack
 * onStartSession(Context, String). Only the members that this project calls. A session runs from
 * onStartSession to onEndSession and keeps the events logged in it with their parameters; each
 * event and session change is written to the log under the tag "FlurryAgent" when logging is
 * enabled.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    private static boolean logEnabled = false;
    private static String sessionApiKey = null;
    private static final List<String> sessionEvents = new ArrayList<String>();

    public static synchronized void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static synchronized void onStartSession(Context context, String apiKey) {
        sessionApiKey = apiKey;
        sessionEvents.clear();
        log("session started: " + apiKey);
    }

    public static synchronized void onEndSession(Context context) {
        if (sessionApiKey != null) {
            log("session ended: " + sessionApiKey + ", " + sessionEvents.size() + " events");
        }
        sessionApiKey = null;
        sessionEvents.clear();
    }

    public static void logEvent(String eventId) {
        logEvent(eventId, Collections.<String, String>emptyMap());
    }

    /**
     * Outside a session the event is dropped. The parameters are copied, so later changes to the
     * caller's map do not reach the recorded event.
     */
    public static synchronized void logEvent(String eventId, Map<String, String> parameters) {
        if (sessionApiKey == null) {
            log("no session, event dropped: " + eventId);
            return;
        }
        String event = eventId + " " + new HashMap<String, String>(parameters);
        sessionEvents.add(event);
        log("event: " + event);
    }

    private static void log(String message) {
        if (logEnabled) {
            Log.i(TAG, message);
        }
    }
}
