package com.elvalia.imagespirallib.model

/**
 * Basic information about shapes.
 *
 * @property shapeDataModelList shape models.
 * @property categoryItemList information about category.
 * @property categoryShapeIndexMap holds category indexes and the first occurrence of items in the category.
 */
data class ShapeDataWrapper(
    val shapeDataModelList: List<ShapeDataModel>,
    val categoryItemList: List<CategoryDataInfo>,
    val categoryShapeIndexMap: List<Int>
) {

    /**
     * Each call builds fresh mutable lists, so empty wrappers never share state. With no
     * categories, no tabs get built.
     */
    companion object {
        /**
         * Create an empty [ShapeDataWrapper].
         */
        fun empty() = ShapeDataWrapper(mutableListOf(), mutableListOf(), mutableListOf())
    }
}
