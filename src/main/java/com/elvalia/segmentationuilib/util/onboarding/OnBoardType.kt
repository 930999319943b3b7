package com.elvalia.segmentationuilib.util.onboarding

import android.content.Context
import com.elvalia.segmentationuilib.R

/** The editor's tooltips, each with its text; each remembers whether it has been shown. */
enum class OnBoardType(val textRes: Int) {
    MOTION(R.string.segmentation_tooltip_motion),
    BACKGROUND(R.string.segmentation_tooltip_background);

    fun isShown(context: Context) = prefs(context).getBoolean(name, false)

    fun markShown(context: Context) = prefs(context).edit().putBoolean(name, true).apply()

    private fun prefs(context: Context) = context.getSharedPreferences("segmentation_onboarding", Context.MODE_PRIVATE)
}
