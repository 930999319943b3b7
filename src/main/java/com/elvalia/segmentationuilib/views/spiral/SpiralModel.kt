package com.elvalia.segmentationuilib.views.spiral

import com.elvalia.imagespirallib.shape.Shape

/** A shape item: a shape of the spiral editor's catalogue; the empty one (id 0) shows no shape. */
class SpiralShape(val shapeId: Int, val name: String, val color: Int, val isPro: Boolean = false, val shape: Shape? = null) {
    val isEmpty get() = shapeId == 0
}

class SpiralItem(val shape: SpiralShape)

class SpiralItemViewState(val data: SpiralItem, val isSelected: Boolean)

/** The items of the list and the picked one. */
class SpiralItemState(val items: List<SpiralItemViewState>, val selectedIndex: Int)

class SelectedSpiralEvent(val position: Int)
