/*
 * Decodes each image file of a LAYER shape into a LayerContainer. Each layer keeps its order value
 * and the shape's colour flag. The work is deferred until subscription, and any failure becomes an
 * error result.
 */
package com.elvalia.imagespirallib.spiralview.layer

import android.graphics.BitmapFactory
import com.elvalia.imagespirallib.LoadResult
import com.elvalia.imagespirallib.shape.ShapeLoadResult
import io.reactivex.Single
import java.io.IOException

/** Loads a shape's layers from image files. */
class LayerFactory {

    fun load(layer: ShapeLoadResult.Layer): Single<LoadResult<LayerContainer>> = Single.fromCallable {
        LoadResult.success(LayerContainer(layer.layers.map {
            // A file that decodes to null throws, so one bad layer fails the whole container.
            val bitmap = BitmapFactory.decodeFile(it.path) ?: throw IOException("Can not decode ${it.path}")
            LayerItem(it.order, bitmap, layer.shapeData.isColorEnabled)
        }))
    }.onErrorReturn { LoadResult.error(it) }
}
