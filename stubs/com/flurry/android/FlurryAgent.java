// Stand-in for Flurry's old analytics API (the served Flurry releases no longer have these
// calls): sends nothing anywhere; it keeps the names of the events it is given, in order, in
// `events`, where a test can read them.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class FlurryAgent {
    public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }

    public static void onEvent(String eventId, Map<String, String> parameters) {
        events.add(eventId);
    }

    public static void setReportLocation(boolean reportLocation) {
    }
}
