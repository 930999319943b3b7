package com.elvalia.aspectratiorecyclerviewlib.aspectratio.model

/** Crop ratios, width to height; FREE keeps the picture's own ratio. */
enum class AspectRatio(val widthRatio: Float, val heightRatio: Float) {
    ASPECT_FREE(0f, 0f),
    ASPECT_INS_1_1(1f, 1f),
    ASPECT_INS_4_5(4f, 5f),
    ASPECT_16_9(16f, 9f)
}
