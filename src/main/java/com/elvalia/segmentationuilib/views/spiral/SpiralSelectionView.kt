package com.elvalia.segmentationuilib.views.spiral

import android.content.Context
import android.util.AttributeSet
import com.elvalia.segmentationuilib.views.main.SelectionView
import com.elvalia.segmentationuilib.views.main.addSeekBar
import com.elvalia.segmentationuilib.views.spiral.state.SelectedSpiralItem

/** The spiral tab: the shape items, and the picked shape's hue (0: its own colours) and saturation (100: as it is) sliders. */
class SpiralSelectionView(context: Context, attrs: AttributeSet? = null) : SelectionView(context, attrs) {

    private var items = listOf<SpiralItemViewState>()
    private var hueListener: ((Int) -> Unit)? = null
    private var saturationListener: ((Int) -> Unit)? = null
    private val hueSeekBar = editPanel.addSeekBar(360, 0) { hueListener?.invoke(it) }
    private val saturationSeekBar = editPanel.addSeekBar(200, 100) { saturationListener?.invoke(it) }

    val currentSpiralSaturation get() = saturationSeekBar.progress

    fun setItemViewClickListener(listener: (Int, SpiralItemViewState) -> Unit) {
        onCellClick = { listener(it, items[it]) }
    }

    fun setHueProgressListener(listener: (Int) -> Unit) {
        hueListener = listener
    }

    fun setSpiralSaturationProgressListener(listener: (Int) -> Unit) {
        saturationListener = listener
    }

    fun setSpiralItemState(state: SpiralItemState) {
        items = state.items
        setCells(items.map { Cell(it.data.shape.name, it.data.shape.color, it.data.shape.isPro) }, state.selectedIndex)
    }

    fun setSelectedSpiralEvent(event: SelectedSpiralEvent) = select(event.position)

    /** A picked shape other than the empty one opens its edit panel; the hue slider only for a colour-editable one. */
    fun processSelectedSpiralItem(item: SelectedSpiralItem) {
        editPanel.visibility = if (item.editable) VISIBLE else GONE
        hueSeekBar.visibility = if (item.colorEditable) VISIBLE else GONE
    }
}
