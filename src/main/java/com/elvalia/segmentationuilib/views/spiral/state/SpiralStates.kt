package com.elvalia.segmentationuilib.views.spiral.state

import android.graphics.Bitmap
import android.graphics.ColorFilter
import com.elvalia.segmentationuilib.views.main.model.LoadPayload
import com.elvalia.segmentationuilib.views.spiral.SpiralShape

/** The picked shape, as the list shows it idle with its edit panel. */
class SelectedSpiralItem(private val shape: SpiralShape) {
    fun getShapeId() = shape.shapeId
    val editable get() = !shape.isEmpty
}

/** A loaded shape: its layers drawn behind and in front of the subject. */
class SpiralLoadResult(val shape: SpiralShape, val behind: Bitmap?, val front: Bitmap?)

class SpiralLoadData(val loadResult: SpiralLoadResult?, val payload: LoadPayload)

class SpiralLoadResultEvent(val data: SpiralLoadData)

/** The shape's tint; null draws it in its own colours. */
class SpiralColorEvent(val colorFilter: ColorFilter?)
