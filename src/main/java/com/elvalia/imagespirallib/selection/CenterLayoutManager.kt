package com.elvalia.imagespirallib.selection

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.RecyclerView

/**
 *
 * This layout manager arranges recyclerview items in such a way that the target item view will always
 * be in the center position according to the calculations while scrolling to the target with smoothScroll.
 */
class CenterLayoutManager(
    context: Context,
    attrs: AttributeSet,
    defStyleAttr: Int,
    defStyleRes: Int
) : LinearLayoutManager(context, attrs, defStyleAttr, defStyleRes) {
    override fun smoothScrollToPosition(
        recyclerView: RecyclerView,
        state: RecyclerView.State,
        position: Int
    ) {
        // Every smooth scroll gets a new centering scroller. Plain scrollToPosition is not
        // overridden and keeps default alignment.
        val smoothScroller = CenterSmoothScroller(
            recyclerView.context
        )
        smoothScroller.targetPosition = position
        startSmoothScroll(smoothScroller)
    }

    private class CenterSmoothScroller(context: Context) :
        LinearSmoothScroller(context) {
        override fun calculateDtToFit(
            viewStart: Int,
            viewEnd: Int,
            boxStart: Int,
            boxEnd: Int,
            snapPreference: Int
        ): Int {
            // Centers the view in the box and ignores snapPreference. For example, box 0..1000 and
            // view 100..300 give 500 - 200 = 300.
            return (boxStart + (boxEnd - boxStart) / 2 -
                    (viewStart + (viewEnd - viewStart) / 2))
        }
    }
}
