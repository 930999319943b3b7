/*
 * Decodes each layer of a SPIRAL shape from the app's assets into a LayerContainer. Each layer
 * keeps its order value and the shape's colour flag. The work waits for subscription, and any
 * failure becomes an error result.
 */
package com.elvalia.imagespirallib.spiralview.layer

import android.content.Context
import android.graphics.BitmapFactory
import com.elvalia.imagespirallib.LoadResult
import com.elvalia.imagespirallib.shape.ShapeLoadResult
import io.reactivex.Single
import java.io.IOException

/** Loads a spiral's layers from the app's assets. */
class SpiralLoader(private val context: Context) {

    fun load(spiral: ShapeLoadResult.Spiral): Single<LoadResult<LayerContainer>> = Single.fromCallable {
        LoadResult.success(LayerContainer(spiral.layers.map {
            // The asset stream is closed after decoding. A null decode throws, which fails the
            // whole container.
            val bitmap = context.assets.open(it.path).use { stream -> BitmapFactory.decodeStream(stream) }
                ?: throw IOException("Can not decode ${it.path}")
            LayerItem(it.order, bitmap, spiral.shapeData.isColorEnabled)
        }))
    }.onErrorReturn { LoadResult.error(it) }
}
