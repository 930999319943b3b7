package shared.crash.reporting;

import android.util.Log;

/** The app's one error reporter: logs the error. */
public final class CrashReporter {

    public static void report(Throwable throwable) {
        Log.e("CrashReporter", String.valueOf(throwable.getMessage()), throwable);
    }
}
