package com.elvalia.imagespirallib.selection

import com.elvalia.imagespirallib.model.ShapeDataModel

/** One shape of the list. */
class ItemViewState(val shapeDataModel: ShapeDataModel)

/** How the list marks the selected item. */
class ItemViewConfiguration(val itemStyle: ItemStyle)

sealed class ItemStyle {
    /** A frame of one colour around the selected item. */
    class SolidColorStyle(val color: Int) : ItemStyle()
}
