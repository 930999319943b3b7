package com.adnetwork.standin;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for the ad network's native ad, which can't be had here. Loading gets a plain placeholder ad at once
 * (a green view labelled "Ad") and shows it in the activity's view of the given container id; a click on it is
 * the ad being done, and the listener is called.
 */
public class AdNative {

    public interface AdListener {
        void onAdDone();
    }

    private final int containerId;
    private AdListener listener;

    public AdNative(int containerId) {
        this.containerId = containerId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAdAndView(Activity activity) {
        ViewGroup container = activity.findViewById(containerId);
        if (container == null) return;
        TextView ad = new TextView(activity);
        ad.setText("Ad");
        ad.setGravity(Gravity.CENTER);
        ad.setBackgroundColor(Color.rgb(46, 160, 67));
        ad.setOnClickListener(v -> {
            if (listener != null) listener.onAdDone();
        });
        container.removeAllViews();
        container.addView(ad, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
