package shared.features.purchase;

import android.content.Context;

/** Stand-in for the billing library's purchase state: the user has not paid unless a test says so. */
public final class PurchaseStatus {
    private static boolean adFree;

    private PurchaseStatus() {}

    public static boolean isAdFree(Context context) {
        return adFree;
    }

    /** For tests only. */
    public static void setAdFree(boolean value) {
        adFree = value;
    }
}
