package com.elvalia.imagespirallib.model

import com.elvalia.imagespirallib.shape.Translation

/**
 * Defines a category item.
 *
 * @property translate translation information of category item.
 * @property categoryName name of the category item.
 * @property categoryId identification number of category item.
 * @property isPromoted is category promoted or not.
 */
data class CategoryDataInfo(
    val translate: List<Translation>?,
    val categoryName: String?,
    val categoryId: Int,
    val isPromoted: Boolean?
)
