package com.elvalia.segmentationuilib.views.background

import android.content.Context
import android.util.AttributeSet
import com.elvalia.segmentationuilib.views.background.state.BackgroundItemState
import com.elvalia.segmentationuilib.views.main.SelectionView
import com.elvalia.segmentationuilib.views.main.addSeekBar

/** The background tab: the background items, and the picked background's saturation slider (100: as it is). */
class BackgroundSelectionView(context: Context, attrs: AttributeSet? = null) : SelectionView(context, attrs) {

    private var items = listOf<BackgroundItemViewState>()
    private var saturationListener: ((Int) -> Unit)? = null
    private val saturationSeekBar = editPanel.addSeekBar(200, 100) { saturationListener?.invoke(it) }

    val currentBackgroundSaturation get() = saturationSeekBar.progress

    fun setItemViewClickListener(listener: (Int, BackgroundItemViewState) -> Unit) {
        onCellClick = { listener(it, items[it]) }
    }

    fun setBackgroundSaturationProgressListener(listener: (Int) -> Unit) {
        saturationListener = listener
    }

    /** The saturation that the view reports for the current background. */
    fun updateBackgroundSaturation(saturation: Int) {
        saturationSeekBar.progress = saturation
    }

    fun setSelectionState(state: BackgroundSelectionState) {
        items = state.items
        setCells(items.map { Cell(it.putBitmapItem.background.name, it.putBitmapItem.background.color, it.putBitmapItem.background.isPro) }, state.selectedIndex)
    }

    fun processSelectedBackgroundItem(event: SelectedBackgroundEvent) = select(event.position)

    /** A picked background other than none opens its edit panel. */
    fun setIdleItemStateInternal(state: BackgroundItemState) {
        editPanel.visibility = if (state.editable) VISIBLE else GONE
    }
}
