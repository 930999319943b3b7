package com.elvalia.imagespirallib.spiralview.layer

import android.graphics.Bitmap

/** The layers of a shape. */
class LayerContainer(val items: List<LayerItem>)

/** One layer: drawn behind the subject when [order] < 0, in front when > 0; tinted when [isColorizable]. */
class LayerItem(val order: Int, val bitmap: Bitmap?, val isColorizable: Boolean)
