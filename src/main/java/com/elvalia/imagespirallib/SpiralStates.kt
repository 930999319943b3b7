package com.elvalia.imagespirallib

import com.elvalia.imagespirallib.model.ShapeDataWrapper
import com.elvalia.imagespirallib.selection.ItemViewState
import com.elvalia.imagespirallib.shape.ShapeLoadResult
import java.io.File

/** The outcome of the last save; null before any save. */
class SpiralAction(val result: LoadResult<File>?) {
    val isSaved get() = result?.isSuccess() == true
}

/** The shapes of the list and the selected one (-1: none). */
class SpiralData(val items: List<ItemViewState>, val selectedIndex: Int)

/** The catalogue behind the category tabs. */
class CategoryViewState(val shapeDataWrapper: ShapeDataWrapper)

/** A shape loaded for the spiral view. */
class ShapeLoadState(val loadResult: Loaded) {
    class Loaded(val result: ShapeLoadResult)
}

/** The hue shift, in degrees, of a colour-editable shape. */
class ShapeColorState(val color: Int)
