package net.elvalia.analyticslib;

import android.util.Log;

/** Stand-in for the analytics service (net.elvalia.analyticslib), which is not served: it writes each event to the log. */
public final class Analytics {

    /** One named event with one value. */
    public static final class Event {
        public final String name;
        public final String value;

        public Event(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    private Analytics() {}

    public static void log(Event event) {
        Log.i("Analytics", event.name + ": " + event.value);
    }
}
