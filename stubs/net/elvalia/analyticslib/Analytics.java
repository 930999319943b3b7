package net.elvalia.analyticslib;

import android.util.Log;

/** Stand-in for the app's analytics service, which can't be had here: it writes each event to the log. */
public final class Analytics {

  private Analytics() {}

  public static void log(Object event) {
    Log.i("Analytics", String.valueOf(event));
  }
}
