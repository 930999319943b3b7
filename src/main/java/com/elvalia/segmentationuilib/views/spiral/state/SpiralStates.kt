package com.elvalia.segmentationuilib.views.spiral.state

import android.graphics.ColorFilter
import com.elvalia.imagespirallib.spiralview.layer.LayerContainer
import com.elvalia.segmentationuilib.views.main.model.LoadPayload
import com.elvalia.segmentationuilib.views.spiral.SpiralShape

/** The picked shape, as the list shows it idle with its edit panel. */
class SelectedSpiralItem(private val shape: SpiralShape) {
    fun getShapeId() = shape.shapeId
    val editable get() = !shape.isEmpty
    val colorEditable get() = shape.shape?.isColorEditable == true
}

/** A loaded shape: its layers drawn behind and in front of the subject; none when they could not be loaded. */
class SpiralLoadResult(val shape: SpiralShape, val layers: LayerContainer?)

class SpiralLoadData(val loadResult: SpiralLoadResult?, val payload: LoadPayload)

class SpiralLoadResultEvent(val data: SpiralLoadData)

/** The shape's tint; null draws it in its own colours. */
class SpiralColorEvent(val colorFilter: ColorFilter?)
