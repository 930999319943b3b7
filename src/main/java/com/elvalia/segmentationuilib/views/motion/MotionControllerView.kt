/*
 * Two sliders, density starting at 0 and alpha at 50, each forward their progress to a listener
 * set later; moves made before a listener is set are not reported. Because density starts at 0,
 * isMotionApplied stays false until the density slider moves.
 */
package com.elvalia.segmentationuilib.views.motion

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.elvalia.segmentationuilib.views.main.addSeekBar

/** The motion tab: density and alpha sliders of the subject's motion copies; it is on when both are above 0. */
class MotionControllerView(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    private var densityListener: ((Int) -> Unit)? = null
    private var alphaListener: ((Int) -> Unit)? = null
    private val densitySeekBar: android.widget.SeekBar
    private val alphaSeekBar: android.widget.SeekBar

    init {
        orientation = VERTICAL
        densitySeekBar = addSeekBar(100, 0) { densityListener?.invoke(it) }
        alphaSeekBar = addSeekBar(100, 50) { alphaListener?.invoke(it) }
    }

    val currentMotionDensity get() = densitySeekBar.progress
    val currentMotionAlpha get() = alphaSeekBar.progress
    /**
     * Example: density 40 with alpha 0 gives false, and so does density 0 with any alpha.
     */
    val isMotionApplied get() = currentMotionDensity > 0 && currentMotionAlpha > 0

    fun setDensityProgressListener(listener: (Int) -> Unit) {
        densityListener = listener
    }

    fun setAlphaProgressListener(listener: (Int) -> Unit) {
        alphaListener = listener
    }
}
