/*
 * Shows a base bitmap, clips it to the outline of a loaded shape, and draws stacks of layer
 * bitmaps below and above it that the user can pan, pinch-zoom and rotate. Two matrices drive
 * every draw: `matrix` fits the base bitmap into the view, and `contentMatrix` fits the layer
 * bitmaps into that fitted area and then collects the gesture transforms. `setBitmap` and
 * `onSizeChanged` recompute both through `fitContent`. `setShapeLoadResult` cancels any pending
 * load, picks a loader by result subtype, and stores the layers on the main thread.
 * `getResultBitmap` replays the same stack at the base bitmap's own pixel size by undoing the fit
 * matrix.
 */
package com.elvalia.imagespirallib.spiralview

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View

import androidx.core.graphics.ColorUtils

import com.elvalia.gesture.detector.RotateGestureDetector
import com.elvalia.imagespirallib.LoadResult
import com.elvalia.imagespirallib.Status
import com.elvalia.imagespirallib.bitmap.ShapeBitmapResult
import com.elvalia.imagespirallib.shape.ShapeLoadResult
import com.elvalia.imagespirallib.spiralview.layer.LayerContainer
import com.elvalia.imagespirallib.spiralview.layer.LayerFactory
import com.elvalia.imagespirallib.spiralview.layer.RectShapeLoader
import com.elvalia.imagespirallib.spiralview.layer.SpiralLoader
import com.elvalia.imagespirallib.util.MatrixUtils

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Predicate
import io.reactivex.schedulers.Schedulers

class ImageSpiralView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private var viewWidth = 0f
    private var viewHeight = 0f

    /**
     * Current shape request. Its `shapeData` drives the tint and its `bitmapResult` supplies the
     * mask, and `updateContentMatrix` does nothing while it is null.
     */
    private var shapeResult: ShapeLoadResult? = null

    /**
     * Subscription of the latest load. It is disposed before a new load starts, so a slower
     * earlier load cannot replace the layers afterwards.
     */
    private var disposable: Disposable? = null

    private val spiralLoader = SpiralLoader(context)
    private val layerFactory = LayerFactory()
    private val rectShapeLoader = RectShapeLoader()


    /**
     * Stays null until the first successful load, and keeps the previous container until a new one
     * arrives.
     */
    private var layers: LayerContainer? = null

    /**
     * Maps base bitmap pixels to view pixels with a uniform scale, centred. For example, a
     * 1000x500 bitmap in an 800x800 view gets scale min(0.8, 1.6) = 0.8, is drawn 800x400 with dy
     * = 200, and fitRect becomes (0, 200, 800, 600).
     */
    private val matrix = Matrix()
    /**
     * Bitmap bounds in its own pixels. The size is zero when no bitmap is set.
     */
    private val imageRect = RectF()
    private val fitRect = RectF()
    private var viewRect = RectF()

    /**
     * Maps layer bitmap pixels to view pixels. `updateContentMatrix` rebuilds it from scratch, and
     * the gestures then post- or pre-concatenate onto it.
     */
    private val contentMatrix = Matrix()
    /**
     * Bounds of the first layer bitmap in its own pixels, used as the rotation pivot.
     */
    private val contentRect = RectF()

    /**
     * Scratch buffers reused on every scale event, so the gesture path does not allocate.
     */
    private val temp = FloatArray(2)
    private val scaleMatrix = Matrix()


    private val bitmapPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        isFilterBitmap = true
    }

    /**
     * SRC_IN keeps the source only where the destination already has alpha, so the base bitmap
     * takes on the shape's outline.
     */
    private val maskPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        isFilterBitmap = true
        xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    }


    /**
     * Used only for its colour, which `drawColor` applies. `setShapeColorFilter` sets that colour.
     */
    private val tintPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        isFilterBitmap = true
    }


    private val matrixGestureListener = object : GestureDetector.SimpleOnGestureListener() {

        // Returning true lets `onTouchEvent` report the down event as handled, so the view keeps
        // receiving the rest of the gesture.
        override fun onDown(motionEvent: MotionEvent?): Boolean {
            return true
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent?, distanceX: Float, distanceY: Float): Boolean {
            // The scroll distance is the previous position minus the current one, so it is
            // negated. Post-translating moves the content in screen pixels whatever the current
            // zoom or rotation.
            contentMatrix.postTranslate(-distanceX, -distanceY)
            invalidate()
            return true
        }
    }

    private val scaleGestureListener = object : ScaleGestureDetector.SimpleOnScaleGestureListener() {

        override fun onScale(detector: ScaleGestureDetector?): Boolean {
            detector?.run {
                // Map the focus point into content coordinates before scaling
                scaleMatrix.reset()
                contentMatrix.invert(scaleMatrix)
                temp[0] = focusX
                temp[1] = focusY
                scaleMatrix.mapPoints(temp)
                // The `preScale` pivot is read in content coordinates, which is why the focus was
                // mapped through the inverse. This keeps the point under the fingers fixed on
                // screen.
                contentMatrix.preScale(scaleFactor, scaleFactor, temp[0], temp[1])
                invalidate()
            }
            return true
        }
    }

    private val rotateGestureListener = object : RotateGestureDetector.SimpleOnRotateGestureListener() {
        override fun onRotate(detector: RotateGestureDetector): Boolean {
            // `postRotate` takes a view-space pivot, so the layer centre is mapped through
            // `contentMatrix`. The content then spins about its own centre wherever it has been
            // panned.
            val point = floatArrayOf(contentRect.centerX(), contentRect.centerY())
            contentMatrix.mapPoints(point)
            contentMatrix.postRotate(-detector.rotationDegreesDelta, point[0], point[1])
            invalidate()
            return true
        }
    }

    /**
     * All three detectors receive every touch event from `onTouchEvent`.
     */
    private val matrixGestureDetector = GestureDetector(context, matrixGestureListener)
    private val scaleGestureDetector = ScaleGestureDetector(context, scaleGestureListener)
    private val rotateDetector = RotateGestureDetector(context, rotateGestureListener)


    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Uses the measured size rather than the `w` and `h` arguments.
        viewWidth = measuredWidth.toFloat()
        viewHeight = measuredHeight.toFloat()
        viewRect.set(0f, 0f, viewWidth, viewHeight)

        // Refits both matrices, which also discards any pan, zoom or rotation already applied to
        // the layers.
        fitContent()
    }


    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        // Nothing outside the fitted base bitmap is drawn, so layers panned past it are cut off at
        // its edges.
        canvas?.clipRect(fitRect)

        bitmap?.run {
            if (!isRecycled) {
                canvas?.drawBitmap(this, matrix, bitmapPaint)
            }
        }

        // Layers with a negative order are drawn below the shape
        layers?.items?.filter {
            it.order < 0
        }?.forEach {

            val imageBitmap = it.bitmap ?: return@forEach
            if (imageBitmap.isRecycled) {
                return@forEach
            }

            // A separate layer per item makes the SRC_ATOP tint colour only this bitmap's opaque
            // pixels, not what is already drawn beneath.
            val count = canvas?.saveLayer(null, bitmapPaint, Canvas.ALL_SAVE_FLAG)

            if (it.isColorizable) {
                canvas?.apply {
                    drawBitmap(imageBitmap, contentMatrix, bitmapPaint)
                    drawColor(tintPaint.color, PorterDuff.Mode.SRC_ATOP)
                }
            } else {
                canvas?.drawBitmap(imageBitmap, contentMatrix, bitmapPaint)
            }

            // The null branch is only reached when the canvas is null, and then the call does
            // nothing.
            count?.run {
                canvas?.restoreToCount(this)
            } ?: kotlin.run {
                canvas?.restore()
            }
        }

        // The shape and mask get their own layer, so SRC_IN tests against the shape alone and not
        // against the base bitmap and lower layers drawn earlier.
        val count = canvas?.saveLayer(null, bitmapPaint, Canvas.ALL_SAVE_FLAG)

        shapeResult?.bitmapResult?.run {
            if (this is ShapeBitmapResult.Success) {

                val shape = shapeBitmap ?: return@run

                if (shape.isRecycled) {
                    return@run
                }

                // The shape is skipped entirely when there is no usable base bitmap to mask into
                // it.
                if (bitmap == null || bitmap?.isRecycled == true) {
                    return@run
                }

                // The shape is drawn with the base bitmap's fit matrix, so it lies in base bitmap
                // pixel coordinates.
                canvas?.drawBitmap(shape, matrix, bitmapPaint)

                bitmap?.run {
                    canvas?.drawBitmap(this, matrix, maskPaint)
                }
            }
        }
        count?.run {
            canvas?.restoreToCount(this)
        } ?: kotlin.run {
            canvas?.restore()
        }

        // Layers with a positive order are drawn above the shape
        layers?.items?.filter {
            it.order > 0
        }?.forEach {

            val imageBitmap = it.bitmap ?: return@forEach
            if (imageBitmap.isRecycled) {
                return@forEach
            }

            val count = canvas?.saveLayer(null, bitmapPaint, Canvas.ALL_SAVE_FLAG)

            if (it.isColorizable) {
                canvas?.apply {
                    drawBitmap(imageBitmap, contentMatrix, bitmapPaint)
                    drawColor(tintPaint.color, PorterDuff.Mode.SRC_ATOP)
                }
            } else {
                canvas?.drawBitmap(imageBitmap, contentMatrix, bitmapPaint)
            }

            count?.run {
                canvas?.restoreToCount(this)
            } ?: kotlin.run {
                canvas?.restore()
            }
        }
    }


    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return event?.let {

            // Each detector is called into its own val before combining, because `||` would
            // short-circuit and skip later detectors on the same event.
            val scale = scaleGestureDetector.onTouchEvent(it)
            val matrix = matrixGestureDetector.onTouchEvent(it)
            val rotate = rotateDetector.onTouchEvent(it)

            return scale || matrix || rotate
        } ?: kotlin.run {
            return false
        }
    }


    private var bitmap: Bitmap? = null
    /**
     * A null bitmap gives zero-size bounds. Any call refits the view and resets the layer
     * transforms.
     */
    fun setBitmap(bitmap: Bitmap?) {
        this.bitmap = bitmap

        imageRect.set(
            0f, 0f,
            bitmap?.width?.toFloat() ?: 0f,
            bitmap?.height?.toFloat() ?: 0f
        )

        fitContent()

        invalidate()
    }

    /**
     * The output has the base bitmap's pixel size. It returns null while no bitmap has been set.
     */
    fun getResultBitmap(): Bitmap? {

        if (imageRect.width() == 0f || imageRect.height() == 0f) {
            return null
        }

        val canvas = Canvas()
        val resultBitmap = Bitmap.createBitmap(
            imageRect.width().toInt(),
            imageRect.height().toInt(),
            Bitmap.Config.ARGB_8888
        )
        canvas.setBitmap(resultBitmap)

        // Content matrix expressed in the coordinates of the original bitmap
        val matrix = MatrixUtils.copy(contentMatrix)
        val inverseFitMatrix = Matrix()
        this.matrix.invert(inverseFitMatrix)
        // The layer bitmap goes view-ward through `contentMatrix`, then back through the inverse
        // fit. With the fit from the earlier example (scale 0.8, dy 200), view point (400, 400)
        // lands at bitmap pixel (500, 250).
        matrix.postConcat(inverseFitMatrix)

        // The base bitmap is drawn at its native size at the origin, since the output already
        // matches its bounds.
        if (bitmap != null && bitmap?.isRecycled == false) {
            bitmap?.run {
                canvas.drawBitmap(this, 0f, 0f, bitmapPaint)
            }
        }

        layers?.items?.filter {
            it.order < 0
        }?.forEach {

            val imageBitmap = it.bitmap ?: return@forEach
            if (imageBitmap.isRecycled) {
                return@forEach
            }

            // Unlike `onDraw`, nothing is clipped here except by the bitmap's own bounds.
            val count = canvas.saveLayer(null, bitmapPaint, Canvas.ALL_SAVE_FLAG)


            if (it.isColorizable) {
                canvas.apply {
                    drawBitmap(imageBitmap, matrix, bitmapPaint)
                    drawColor(tintPaint.color, PorterDuff.Mode.SRC_ATOP)
                }
            } else {
                canvas.drawBitmap(imageBitmap, matrix, bitmapPaint)
            }

            canvas.restoreToCount(count)
        }

        val count = canvas.saveLayer(null, bitmapPaint, Canvas.ALL_SAVE_FLAG)

        shapeResult?.bitmapResult?.run {
            if (this is ShapeBitmapResult.Success) {

                val shape = shapeBitmap ?: return@run


                if (shape.isRecycled) {
                    return@run
                }

                // The identity placement matches the on-screen draw, where both the shape and the
                // base bitmap share `matrix`.
                canvas.drawBitmap(shape, 0f, 0f, bitmapPaint)
                canvas.drawBitmap(bitmap!!, 0f, 0f, maskPaint)
            }

        }
        canvas.restoreToCount(count)


        layers?.items?.filter {
            it.order > 0
        }?.forEach {

            val imageBitmap = it.bitmap ?: return@forEach
            if (imageBitmap.isRecycled) {
                return@forEach
            }

            val count = canvas.saveLayer(null, bitmapPaint, Canvas.ALL_SAVE_FLAG)


            if (it.isColorizable) {
                canvas.apply {
                    drawBitmap(imageBitmap, matrix, bitmapPaint)
                    drawColor(tintPaint.color, PorterDuff.Mode.SRC_ATOP)
                }
            } else {
                canvas.drawBitmap(imageBitmap, matrix, bitmapPaint)
            }

            canvas.restoreToCount(count)
        }


        return resultBitmap
    }

    /**
     * The old layers stay on screen until the new load succeeds.
     */
    fun setShapeLoadResult(shapeLoadResult: ShapeLoadResult?) {

        disposable?.run {
            if (!isDisposed) {
                dispose()
            }
        }

        shapeResult = shapeLoadResult
        // Resets the tint to the shape's own colour with no hue shift. When colour is disabled,
        // the tint keeps its previous value.
        setShapeColorFilter(0)

        shapeLoadResult?.run {
            // Each subtype has its own loader, and each returns a single `LoadResult` holding a
            // `LayerContainer`.
            val single = when (this) {
                is ShapeLoadResult.Spiral -> {
                    spiralLoader.load(this)
                }

                is ShapeLoadResult.Layer -> {
                    layerFactory.load(this)
                }

                is ShapeLoadResult.Rect -> {
                    rectShapeLoader.load(this)
                }
            }

            // Loading runs on the IO scheduler. Non-success results are dropped by the filter, and
            // successes are handled on the main thread, where the layers and matrices are read by
            // `onDraw`.
            disposable = single.filter(SuccessPredicate)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    handleResult(it)
                }
        }
    }

    /**
     * `hueShift` is in degrees and is added to the shape colour's hue.
     */
    fun setShapeColorFilter(hueShift: Int) {

        if (shapeResult?.shapeData?.isColorEnabled != true) {
            return
        }

        val values = FloatArray(3)
        // Black is used when the shape has no colour value.
        val shadeColor = shapeResult?.shapeData?.colorHex ?: "#000000"

        // Shift the hue of the shape color
        ColorUtils.colorToHSL(Color.parseColor(shadeColor), values)
        // hueShift is added to the hue in degrees. Hue 200 with a shift of 250 gives 450 % 360 = 90.
        values[0] = (values[0] + hueShift) % 360

        tintPaint.color = ColorUtils.HSLToColor(values)
        invalidate()
    }


    /**
     * Replaces the container and refits it, which discards any gesture transforms on the previous
     * layers.
     */
    private fun handleResult(loadResult: LoadResult<LayerContainer>) {

        when (loadResult.status) {
            Status.SUCCESS -> {
                layers = loadResult.data!!
                updateContentMatrix()
                invalidate()
            }
            else -> {
            }
        }
    }


    /**
     * When the bitmap's aspect differs from the view's, one pair of margins is zero and the other
     * pair holds equal bands, giving a letterbox.
     */
    private fun fitContent() {
        val scaleFactor = Math.min(viewRect.width() / imageRect.width(), viewRect.height() / imageRect.height())
        val dx = (viewRect.width() - imageRect.width() * scaleFactor) / 2
        val dy = (viewRect.height() - imageRect.height() * scaleFactor) / 2
        matrix.apply {
            setScale(scaleFactor, scaleFactor)
            postTranslate(dx, dy)
        }

        matrix.mapRect(fitRect, imageRect)
        // Loaded layers are fitted into fitRect, so they are refit with it.
        updateContentMatrix()

        invalidate()
    }


    /**
     * Fits layers by the first item's bitmap size. With a 1000x1000 layer and fitRect (0, 200,
     * 800, 600), the scale is min(0.8, 0.4) = 0.4, the size 400x400, and dx = 0 + (800 - 400) / 2
     * = 200, dy = 200 + 0 = 200.
     */
    private fun updateContentMatrix() {

        if (shapeResult == null) {
            return
        }

        // With no layers, `contentMatrix` and `contentRect` keep their previous values.
        if (layers?.items.isNullOrEmpty()) {
            return
        }

        val contentWidth = (layers!!.items.first().bitmap?.width ?: 0).toFloat()
        val contentHeight = (layers!!.items.first().bitmap?.height ?: 0).toFloat()

        contentRect.set(0f, 0f, contentWidth, contentHeight)

        val scaleFactor = Math.min(fitRect.width() / contentWidth, fitRect.height() / contentHeight)
        val dx = fitRect.left + (fitRect.width() - contentWidth * scaleFactor) / 2
        val dy = fitRect.top + (fitRect.height() - contentHeight * scaleFactor) / 2

        contentMatrix.run {
            // `setScale` already overwrites the matrix, so the result is a pure scale-then-centre
            // with all gesture history dropped.
            reset()
            setScale(scaleFactor, scaleFactor)
            postTranslate(dx, dy)
        }
    }


    /**
     * A stateless shared instance that passes only successful results to `handleResult`.
     */
    private object SuccessPredicate : Predicate<LoadResult<LayerContainer>> {
        override fun test(t: LoadResult<LayerContainer>): Boolean {
            return t.isSuccess
        }
    }
}
