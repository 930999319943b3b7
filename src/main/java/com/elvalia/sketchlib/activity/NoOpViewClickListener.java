/*
 * View click listener that ignores every click, kept as one shared static instance.
 */
package com.elvalia.sketchlib.activity;

import android.view.View;

public final class NoOpViewClickListener implements View.OnClickListener {
    public static final NoOpViewClickListener instance = new NoOpViewClickListener();

    @Override
    public final void onClick(View view) {
    }
}
