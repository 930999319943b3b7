package com.elvalia.imagespirallib

/** Names the library's R values that its views read. */
object ResourceIds {
    object Dimen {
        val spiralColorSeekbarRadius = R.dimen.spiral_color_seekbar_radius
    }
}
