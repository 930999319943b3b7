/*
 * Finds the fragment's views by id and pushes four state objects into them. Every state setter
 * marks the binding dirty and requests a rebind. executeBindings then recomputes the overlay,
 * mask, tab controller and badge from all four states in one pass.
 */
package com.elvalia.segmentationuilib.databinding

import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.databinding.DataBindingComponent
import androidx.databinding.ViewDataBinding
import com.elvalia.segmentationuilib.LayoutSegmentationState
import com.elvalia.segmentationuilib.LoadingAreaState
import com.elvalia.segmentationuilib.R
import com.elvalia.segmentationuilib.SegmentationActionState
import com.elvalia.segmentationuilib.SegmentationTabState
import com.elvalia.segmentationuilib.views.segmentation.SegmentationView
import com.elvalia.segmentationuilib.views.segmentation.data.SegmentationDataState
import com.elvalia.segmentationuilib.views.tab.SegmentationTabContainer
import com.elvalia.segmentationuilib.views.tooltip.TooltipView

/**
 * Binding of fragment_segmentation (hand-written): the loading area shows while the mask is computed or the result
 * rendered, a computed mask goes to the segmentation view, the tab state opens its controller and a pro item
 * shows the PRO badge.
 */
class LayoutSegmentationBinding(component: DataBindingComponent?, root: View) : ViewDataBinding(component, root, 0) {

    @JvmField val segmentationTabContainer: SegmentationTabContainer = root.findViewById(R.id.segmentationTabContainer)
    @JvmField val segmentationView: SegmentationView = root.findViewById(R.id.segmentationView)
    @JvmField val tooltipView: TooltipView = root.findViewById(R.id.tooltipView)
    @JvmField val acceptButton: Button = root.findViewById(R.id.acceptButton)
    @JvmField val saveButton: Button = root.findViewById(R.id.saveButton)
    @JvmField val cancelButton: Button = root.findViewById(R.id.cancelButton)
    @JvmField val layoutMainLoading: FrameLayout = root.findViewById(R.id.layoutMainLoading)
    private val proBadge: TextView = root.findViewById(R.id.proBadge)
    /**
     * Marks a pending rebind. invalidateAll sets it, executeBindings clears it first, and
     * hasPendingBindings reports it.
     */
    private var dirty = false

    /**
     * A change to any state reruns every binding, so setMask and showController may run again with
     * unchanged values.
     */
    var layoutSegmentationState: LayoutSegmentationState? = null
        set(value) { field = value; invalidateAll() }
    var segmentationTabState: SegmentationTabState? = null
        set(value) { field = value; invalidateAll() }
    var loadingAreaState: LoadingAreaState? = null
        set(value) { field = value; invalidateAll() }
    var actionState: SegmentationActionState? = null
        set(value) { field = value; invalidateAll() }

    /**
     * The first invalidateAll schedules an initial pass. At that point all states are null, so the
     * overlay and badge start hidden.
     */
    init {
        setRootTag(root)
        invalidateAll()
    }

    override fun executeBindings() {
        // Cleared before the work, so a state set during this pass schedules another one.
        dirty = false
        // A Success mask with the result render still loading keeps the overlay visible. It hides
        // only when neither is busy, and null states count as not busy.
        val loading = loadingAreaState?.isLoading == true || layoutSegmentationState?.isSegmenting == true
        layoutMainLoading.visibility = if (loading) View.VISIBLE else View.GONE
        (loadingAreaState?.state as? SegmentationDataState.Success)?.let { segmentationView.setMask(it.mask) }
        segmentationTabState?.let { segmentationTabContainer.showController(it.type) }
        proBadge.visibility = if (actionState?.isProSelected == true) View.VISIBLE else View.GONE
    }

    override fun invalidateAll() {
        dirty = true
        requestRebind()
    }

    override fun hasPendingBindings() = dirty

    /**
     * There are no observable fields or binding variables; states arrive only through the Kotlin
     * properties, so these two calls report nothing handled.
     */
    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int) = false

    override fun setVariable(variableId: Int, value: Any?) = false
}
