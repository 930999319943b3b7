package com.elvalia.adlib;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/** Stand-in for the ad library's interstitial: a plain placeholder dialog that a tap closes. */
public final class AdInterstitial {

    private AdInterstitial() {}

    public static void show(Activity activity) {
        Dialog dialog = new Dialog(activity);
        TextView ad = new TextView(activity);
        ad.setText("Ad");
        ad.setGravity(Gravity.CENTER);
        ad.setBackgroundColor(Color.rgb(255, 200, 0));
        ad.setMinimumHeight(600);
        ad.setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(ad);
        dialog.show();
    }
}
