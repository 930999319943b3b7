package com.elvalia.imagespirallib.spiralview.layer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.elvalia.imagespirallib.LoadResult
import com.elvalia.imagespirallib.shape.ShapeLoadResult
import io.reactivex.Single

/**
 * Draws the rect shape: a square frame in the shape's colour behind the subject, and the frame's lower half
 * again in front of it, so the subject stands inside the frame.
 */
class RectShapeLoader {

    fun load(rect: ShapeLoadResult.Rect): Single<LoadResult<LayerContainer>> = Single.fromCallable {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = SIZE * 0.06f
            color = Color.parseColor(rect.shapeData.colorHex ?: "#FFFFFF")
        }
        val back = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)
        Canvas(back).drawRect(SIZE * 0.2f, SIZE * 0.2f, SIZE * 0.8f, SIZE * 0.8f, paint)
        val front = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)
        Canvas(front).apply {
            clipRect(0, SIZE / 2, SIZE, SIZE)
            drawBitmap(back, 0f, 0f, null)
        }
        LoadResult.success(LayerContainer(listOf(
            LayerItem(-1, back, rect.shapeData.isColorEnabled),
            LayerItem(1, front, rect.shapeData.isColorEnabled)
        )))
    }.onErrorReturn { LoadResult.error(it) }

    private companion object {
        const val SIZE = 500
    }
}
