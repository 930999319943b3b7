package com.elvalia.imagespirallib.model

import com.elvalia.imagespirallib.shape.Shape
import com.elvalia.imagespirallib.selection.EditableMode

/**
 * Wraps a [Shape] together with its [Origin].
 *
 * @property shape i.e. input shape data.
 * @property origin i.e. source type of shape data.
 */
class ShapeDataModel(
    val shape: Shape,
    val origin: Origin
) {

    /**
     * Empty exactly when the wrapped shape is empty; origin is not checked.
     */
    fun isEmpty() = shape.isEmpty()
    /**
     * Returns [EditableMode] for a shape.
     */
    val editMode
        get() = if (shape.isColorEditable) {
            // Recomputed on every read. Only color-editable shapes get EDIT_COLOR, all others
            // NONE.
            EditableMode.EDIT_COLOR
        } else {
            EditableMode.NONE
        }

    companion object {
        /**
         * Create an empty [ShapeDataModel].
         */
        fun empty() = ShapeDataModel(Shape.empty(), Origin.NONE)
    }
}
