package shared.crash.reporting;

import android.util.Log;

/** The app's one error reporter: writes the throwable to the log under the tag "CrashReporter". */
public final class CrashReporter {

    private CrashReporter() {}

    public static void report(Throwable throwable) {
        Log.e("CrashReporter", String.valueOf(throwable.getMessage()), throwable);
    }
}
