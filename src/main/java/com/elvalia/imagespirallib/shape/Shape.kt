package com.elvalia.imagespirallib.shape

/**
 * A shape of the catalogue. [kind] tells how its layers are made: SPIRAL from asset images, LAYER from image
 * files, RECT drawn in code. [layers] gives each image's path and order (< 0 behind the subject, > 0 in front).
 * [isPro] marks a shape locked until purchased (the segmentation editor's list).
 */
data class Shape(
    val id: String,
    val kind: Kind,
    val categoryId: Int,
    val isColorEditable: Boolean,
    val colorHex: String?,
    val thumbnail: String?,
    val layers: List<ShapeLayer>?,
    val isPro: Boolean = false
) {
    enum class Kind { SPIRAL, LAYER, RECT }

    fun isEmpty() = id.isEmpty()

    companion object {
        fun empty() = Shape("", Kind.RECT, 0, false, null, null, null)
    }
}

data class ShapeLayer(val path: String, val order: Int)

data class Translation(val language: String, val translatedName: String)
