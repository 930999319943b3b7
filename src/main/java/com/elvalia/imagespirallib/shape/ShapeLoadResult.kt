package com.elvalia.imagespirallib.shape

import com.elvalia.imagespirallib.bitmap.ShapeBitmapResult

/** The colour of a shape: whether it may be changed, and its colour. */
class ShapeData(val isColorEnabled: Boolean, val colorHex: String?)

/** A shape ready to be drawn: the subject mask ([bitmapResult]), its colour and what its layers are made from. */
sealed class ShapeLoadResult(val bitmapResult: ShapeBitmapResult, val shapeData: ShapeData) {

    class Spiral(bitmapResult: ShapeBitmapResult, shapeData: ShapeData, val layers: List<ShapeLayer>) :
        ShapeLoadResult(bitmapResult, shapeData)

    class Layer(bitmapResult: ShapeBitmapResult, shapeData: ShapeData, val layers: List<ShapeLayer>) :
        ShapeLoadResult(bitmapResult, shapeData)

    class Rect(bitmapResult: ShapeBitmapResult, shapeData: ShapeData) : ShapeLoadResult(bitmapResult, shapeData)

    companion object {
        @JvmStatic
        fun of(shape: Shape, bitmapResult: ShapeBitmapResult): ShapeLoadResult {
            val data = ShapeData(shape.isColorEditable, shape.colorHex)
            return when (shape.kind) {
                Shape.Kind.SPIRAL -> Spiral(bitmapResult, data, shape.layers.orEmpty())
                Shape.Kind.LAYER -> Layer(bitmapResult, data, shape.layers.orEmpty())
                Shape.Kind.RECT -> Rect(bitmapResult, data)
            }
        }
    }
}
