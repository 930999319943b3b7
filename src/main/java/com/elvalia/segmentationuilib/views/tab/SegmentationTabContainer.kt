/*
 * Hosts the spiral, background, motion and blur controllers in one frame above a row of text tabs,
 * and shows only the controller of the current type. setInitialViewState builds one tab per
 * configured type and opens a type either through selectTab or directly through showController.
 * currentType is the state shared by these methods: it decides whether a tap reports a change or a
 * reselect. The touch and idle calls change only the alpha, and the edit-mode and reset calls are
 * passed on to the spiral and background controllers.
 */
package com.elvalia.segmentationuilib.views.tab

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.elvalia.segmentationuilib.SegmentationType
import com.elvalia.segmentationuilib.SegmentationViewState
import com.elvalia.segmentationuilib.views.background.BackgroundSelectionView
import com.elvalia.segmentationuilib.views.blur.BlurControllerView
import com.elvalia.segmentationuilib.views.motion.MotionControllerView
import com.elvalia.segmentationuilib.views.spiral.SpiralSelectionView

/**
 * The tab row of the included types over the current tab's controller. A tap on another tab reports the change,
 * a tap on the current one the reselect. While the picture is touched the controls are dimmed.
 */
class SegmentationTabContainer(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    val spiralSelectionView = SpiralSelectionView(context)
    val backgroundSelectionView = BackgroundSelectionView(context)
    val motionControllerView = MotionControllerView(context)
    val blurControllerView = BlurControllerView(context)

    /**
     * Each type maps to its own controller; showController walks this map, so a type missing here
     * would leave every controller hidden.
     */
    private val controllers = mapOf(
        SegmentationType.SPIRAL to spiralSelectionView,
        SegmentationType.BACKGROUND to backgroundSelectionView,
        SegmentationType.MOTION to motionControllerView,
        SegmentationType.BLUR to blurControllerView
    )
    private val tabRow = LinearLayout(context)
    /**
     * This is the first declared type until setupInitialSegmentationTab or a tab selection changes
     * it.
     */
    private var currentType = SegmentationType.values()[0]
    private var changeListener: ((SegmentationType) -> Unit)? = null
    private var reselectListener: ((SegmentationType) -> Unit)? = null

    init {
        orientation = VERTICAL
        val frame = FrameLayout(context)
        controllers.values.forEach { frame.addView(it.apply { visibility = View.GONE }) }
        addView(frame)
        addView(tabRow)
    }

    /**
     * Only records the type and shows nothing; a later setInitialViewState with the same type then
     * shows its controller without firing the change listener.
     */
    fun setupInitialSegmentationTab(type: SegmentationType) {
        currentType = type
    }

    /** Builds the tabs of the config and opens the given type, or the first included one when it is left out. */
    fun setInitialViewState(viewState: SegmentationViewState) {
        // Clearing first lets a repeated call rebuild the row instead of appending duplicate tabs.
        tabRow.removeAllViews()
        val types = viewState.tabConfig.types
        types.forEach { type ->
            tabRow.addView(TextView(context).apply {
                text = type.name
                setTextColor(Color.WHITE)
                // The tag is how showController matches a tab to its type when it sets the bold
                // face.
                tag = type
                gravity = Gravity.CENTER
                setPadding(0, 24, 0, 24)
                setOnClickListener { selectTab(type) }
            }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        }
        // With an empty type list the method returns here, so the row stays empty and controller
        // visibility is left as it was.
        val type = if (viewState.type in types) viewState.type else types.firstOrNull() ?: return
        // Going through selectTab for the current type would fire the reselect listener, so the
        // current type is shown directly instead.
        if (type != currentType) selectTab(type) else showController(type)
    }

    fun showController(type: SegmentationType) {
        controllers.forEach { (t, view) -> view.visibility = if (t == type) View.VISIBLE else View.GONE }
        for (i in 0 until tabRow.childCount) {
            (tabRow.getChildAt(i) as TextView).setTypeface(null, if (tabRow.getChildAt(i).tag == type) Typeface.BOLD else Typeface.NORMAL)
        }
    }

    private fun selectTab(type: SegmentationType) {
        // A tap on the current tab changes nothing and only notifies the reselect listener, if one
        // is set.
        if (type == currentType) return reselectListener?.invoke(type) ?: Unit
        // The state is updated before the listener runs, so a listener that reads back from this
        // container sees the new type.
        currentType = type
        showController(type)
        changeListener?.invoke(type)
    }

    fun setCurrentSegmentationTypeChangeListener(listener: (SegmentationType) -> Unit) {
        changeListener = listener
    }

    fun setCurrentSegmentationTypeReselectListener(listener: (SegmentationType) -> Unit) {
        reselectListener = listener
    }

    fun onTouch() {
        // At 0.4 alpha, the tabs and controllers are dimmed, not hidden, and onIdle restores them
        // to full opacity.
        alpha = 0.4f
    }

    fun onIdle() {
        alpha = 1f
    }

    fun isEditMode() = spiralSelectionView.isEditMode || backgroundSelectionView.isEditMode

    fun exitEditMode() {
        spiralSelectionView.exitEditMode()
        backgroundSelectionView.exitEditMode()
    }

    fun resetSelection() {
        spiralSelectionView.resetSelection()
        backgroundSelectionView.resetSelection()
    }

    fun isFishEyeAppliedToBitmap() = motionControllerView.isMotionApplied
}
