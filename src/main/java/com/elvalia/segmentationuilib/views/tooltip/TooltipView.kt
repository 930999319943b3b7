/*
 * Shows an onboarding type's text over the picture and records that type as shown when it appears.
 * The view starts hidden, and a tap on it hides it again.
 */
package com.elvalia.segmentationuilib.views.tooltip

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.elvalia.segmentationuilib.util.onboarding.OnBoardType

/** A tooltip line over the picture; a tap hides it. */
class TooltipView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    init {
        visibility = View.GONE
        setOnClickListener { hideTooltip() }
    }

    fun showTooltip(type: OnBoardType) {
        setText(type.textRes)
        visibility = View.VISIBLE
        // The type is marked as shown as soon as it is displayed, not when the user dismisses it.
        type.markShown(context)
    }

    fun hideTooltip() {
        visibility = View.GONE
    }
}
