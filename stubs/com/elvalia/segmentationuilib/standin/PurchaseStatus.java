package com.elvalia.segmentationuilib.standin;

import android.content.Context;

/**
 * Stand-in for the billing library's purchase status, which can't be had here: it answers unpaid, so pro items
 * stay locked. Only a test's own call to setAdFree makes it answer paid.
 */
public final class PurchaseStatus {

  private static boolean adFree;

  private PurchaseStatus() {}

  public static boolean isAdFree(Context context) {
    return adFree;
  }

  public static void setAdFree(boolean paid) {
    adFree = paid;
  }
}
