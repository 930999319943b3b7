/*
 * Dialog-button listener that does nothing, kept as one shared static instance for buttons needing
 * no action of their own.
 */
package com.elvalia.sketchlib.activity;

import android.content.DialogInterface;

public final class NoOpDialogClickListener implements DialogInterface.OnClickListener {
    public static final NoOpDialogClickListener instance = new NoOpDialogClickListener();

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
    }
}
