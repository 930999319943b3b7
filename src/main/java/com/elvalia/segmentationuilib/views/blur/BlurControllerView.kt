package com.elvalia.segmentationuilib.views.blur

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.elvalia.segmentationuilib.views.main.addSeekBar

/** The blur tab: the background's blur level, 0 (sharp) to 100. */
class BlurControllerView(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    companion object {
        /** The level a picture starts with when intelli-scissors cut it out. */
        const val INITIAL_BLUR_LEVEL = 30
    }

    init {
        orientation = VERTICAL
    }

    private var blurListener: ((Int) -> Unit)? = null
    private val blurSeekBar = addSeekBar(100, 0) { blurListener?.invoke(it) }

    val currentBlurLevel get() = blurSeekBar.progress

    fun setBlurProgressListener(listener: (Int) -> Unit) {
        blurListener = listener
    }

    fun setInitialBlurLevel() {
        blurSeekBar.progress = INITIAL_BLUR_LEVEL
    }

    fun resetBlurProgress() {
        blurSeekBar.progress = 0
    }
}
