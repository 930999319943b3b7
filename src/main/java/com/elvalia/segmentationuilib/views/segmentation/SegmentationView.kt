/*
 * Each setter stores one input through changed, which drops the cached picture and invalidates the
 * view. onDraw then renders once with render and reuses that result until the next change. render
 * draws in layers on a mutable copy of the photo, and resultBitmapObservable runs the same render
 * each time it is subscribed. Touch downs and ups are pushed to touchingObservable.
 */
package com.elvalia.segmentationuilib.views.segmentation

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.elvalia.imagespirallib.spiralview.layer.LayerItem
import com.elvalia.segmentationuilib.SegmentationBitmapResult
import com.elvalia.segmentationuilib.SegmentationFragmentSavedState
import com.elvalia.segmentationuilib.SegmentationType
import com.elvalia.segmentationuilib.SegmentationViewTouchingState
import com.elvalia.segmentationuilib.views.background.state.BackgroundLoadResult
import com.elvalia.segmentationuilib.views.spiral.state.SpiralLoadResult
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/**
 * Shows the photo with the tabs' effects, composed at the photo's size from the subject mask: the background
 * (the photo's own, a colour or a picture; saturation, blur), the shape's layers behind the subject, the subject
 * with its fading motion copies, and the shape's layers in front (each fitted and centred in the photo, as the
 * spiral editor places them). Without a mask it shows the photo as it is.
 * Saturation and shape saturation are 0..200 (100: as it is), blur, density and alpha 0..100.
 */
class SegmentationView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private var bitmap: Bitmap? = null
    private var mask: Bitmap? = null
    private var currentType = SegmentationType.values()[0]
    private var background: BackgroundLoadResult? = null
    private var backgroundSaturation = 100
    private var blurLevel = 0
    private var shape: SpiralLoadResult? = null
    private var shapeColorFilter: ColorFilter? = null
    private var shapeSaturation = 100
    private var shapeDensity = 0
    private var fishEyeAlpha = 50
    private var backgroundSaturationChangeListener: ((Int) -> Unit)? = null
    /**
     * The last render, reused by onDraw; null means the next draw must render again.
     */
    private var shown: Bitmap? = null

    /**
     * A PublishSubject, so subscribers get only the touches made after they subscribe.
     */
    private val touching = PublishSubject.create<SegmentationViewTouchingState>()
    val touchingObservable: Observable<SegmentationViewTouchingState> = touching

    /** Renders the result at the photo's size when subscribed. */
    val resultBitmapObservable: Observable<SegmentationBitmapResult<Bitmap>>
        get() = Observable.fromCallable { SegmentationBitmapResult.success(render()) }

    fun setBitmap(bitmap: Bitmap?) = changed { this.bitmap = bitmap }

    fun setMask(mask: Bitmap?) = changed { this.mask = mask }

    fun restoreLastEditionItem(savedState: SegmentationFragmentSavedState) =
        setCurrentSegmentationType(savedState.getCurrentSegmentationType())

    fun setCurrentSegmentationType(type: SegmentationType) {
        // This setter does not go through changed, so the picture is neither cleared nor redrawn,
        // and render does not read the type.
        currentType = type
    }

    /** A new background starts at its own saturation, which is reported back. */
    fun setBackgroundLoadResult(loadResult: BackgroundLoadResult?) = changed {
        background = loadResult
        backgroundSaturation = 100
        // This runs inside changed, so a listener that calls setBackgroundSaturation back just
        // clears the cache again.
        backgroundSaturationChangeListener?.invoke(backgroundSaturation)
    }

    fun setBackgroundSaturation(saturation: Int) = changed { backgroundSaturation = saturation }

    fun setBackgroundSaturationChangeListener(listener: (Int) -> Unit) {
        backgroundSaturationChangeListener = listener
    }

    fun onBlurProgressChangeInternal(progress: Int, fromUser: Boolean) = changed { blurLevel = progress }

    fun setShapeLoadResult(loadResult: SpiralLoadResult?) = changed { shape = loadResult }

    fun setShapeColorFilter(colorFilter: ColorFilter?) = changed { shapeColorFilter = colorFilter }

    fun setShapeSaturation(saturation: Int) = changed { shapeSaturation = saturation }

    fun setShapeDensity(density: Int) = changed { shapeDensity = density }

    fun setFishEyeAlpha(alpha: Int) = changed { fishEyeAlpha = alpha }

    private fun changed(change: () -> Unit) {
        // The change runs before the cache is cleared, so the next onDraw renders with the new
        // value.
        change()
        shown = null
        invalidate()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> touching.onNext(SegmentationViewTouchingState.TOUCH)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> touching.onNext(SegmentationViewTouchingState.IDLE)
        }
        // Returning true for every event keeps the view receiving the gesture after ACTION_DOWN,
        // which is how the IDLE for ACTION_UP arrives.
        return true
    }

    override fun onDraw(canvas: Canvas) {
        // Returning here keeps render, which throws when there is no photo, from running.
        if (bitmap == null) return
        val result = shown ?: render().also { shown = it }
        // Fit-centre: the result is scaled by the smaller ratio and centred. Example: a 1000x500
        // result in a 500x500 view gives scale 0.5 and a vertical offset of (500 - 250) / 2 = 125.
        val scale = minOf(width / result.width.toFloat(), height / result.height.toFloat())
        canvas.translate((width - result.width * scale) / 2, (height - result.height * scale) / 2)
        canvas.scale(scale, scale)
        canvas.drawBitmap(result, 0f, 0f, Paint(Paint.FILTER_BITMAP_FLAG))
    }

    private fun render(): Bitmap {
        val photo = bitmap ?: throw IllegalStateException("No bitmap")
        // A mutable ARGB_8888 copy, so the canvas can draw on it without changing the photo.
        val result = photo.copy(Bitmap.Config.ARGB_8888, true)
        val mask = mask ?: return result
        val canvas = Canvas(result)
        val whole = RectF(0f, 0f, photo.width.toFloat(), photo.height.toFloat())
        // The saturation filter also applies to a plain colour and to the photo's own background.
        val paint = Paint(Paint.FILTER_BITMAP_FLAG).apply { colorFilter = saturation(backgroundSaturation) }
        val backgroundBitmap = background?.bitmap
        when {
            backgroundBitmap != null -> canvas.drawBitmap(backgroundBitmap, centerCrop(backgroundBitmap, photo), whole, paint)
            background?.color != null -> canvas.drawRect(whole, paint.apply { color = background!!.color!! })
            else -> canvas.drawBitmap(photo, 0f, 0f, paint)
        }
        // Only what is drawn so far, the background, gets blurred; the layers and the subject
        // drawn afterwards stay sharp.
        if (blurLevel > 0) blur(result)
        // Layers with a negative order go behind the subject, and those with a positive order go
        // in front of it.
        shape?.layers?.items?.filter { it.order < 0 }?.forEach { drawLayer(canvas, it, whole) }
        val subject = Bitmap.createBitmap(photo.width, photo.height, Bitmap.Config.ARGB_8888)
        Canvas(subject).apply {
            drawBitmap(photo, 0f, 0f, null)
            // DST_IN keeps the photo's pixels only where the mask has alpha. The mask is stretched
            // over the whole photo whatever its size.
            drawBitmap(mask, null, whole, Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN) })
        }
        // One copy for each full 20 of density plus one, and none at 0: density 19 gives 1, 50
        // gives 3 and 100 gives 6.
        val copies = shapeDensity / 20 + if (shapeDensity > 0) 1 else 0
        for (i in copies downTo 1) {
            // Integer steps, worked left to right, make the farthest copy the faintest. Example:
            // with 3 copies and alpha 50, 255 * 50 / 100 = 127; copy 3 then gets 127 * 1 / 4 = 31,
            // copy 2 gets 63 and copy 1 gets 95.
            val copyPaint = Paint().apply { alpha = 255 * fishEyeAlpha / 100 * (copies - i + 1) / (copies + 1) }
            // Copy i is shifted right by i twenty-fifths of the photo width, 40 px per step for a
            // 1000 px photo. The farthest copies are drawn first, so the nearer ones lie over
            // them.
            canvas.drawBitmap(subject, i * photo.width / 25f, 0f, copyPaint)
        }
        // The sharp subject goes on top of its copies, at its own place.
        canvas.drawBitmap(subject, 0f, 0f, null)
        shape?.layers?.items?.filter { it.order > 0 }?.forEach { drawLayer(canvas, it, whole) }
        return result
    }

    /** Only a colourable layer takes the tint. */
    private fun drawLayer(canvas: Canvas, layer: LayerItem, whole: RectF) {
        val bitmap = layer.bitmap ?: return
        // Fit-centre, as in onDraw. Example: a 500x1000 layer in a 1000x500 photo gets scale 0.5
        // and is drawn at 250x500 with dx 375 and dy 0.
        val scale = minOf(whole.width() / bitmap.width, whole.height() / bitmap.height)
        val dx = (whole.width() - bitmap.width * scale) / 2
        val dy = (whole.height() - bitmap.height * scale) / 2
        // The saturation filter is applied when restore composites the layer, so it acts on the
        // layer after tinting.
        canvas.saveLayer(whole, Paint().apply { colorFilter = saturation(shapeSaturation) })
        val paint = Paint(Paint.FILTER_BITMAP_FLAG).apply { colorFilter = shapeColorFilter?.takeIf { layer.isColorizable } }
        canvas.drawBitmap(bitmap, null, RectF(dx, dy, whole.width() - dx, whole.height() - dy), paint)
        canvas.restore()
    }

    /** Softens the picture by scaling it down and back up: level 100 scales by 1/21. */
    private fun blur(picture: Bitmap) {
        // Integer division: level 30 gives factor 7, so a 1000 px wide picture goes to 142 px and
        // back. Levels 1 to 4 give factor 1, which scales to the same size.
        val factor = 1 + blurLevel / 5
        // maxOf(1, …) keeps the small copy at least one pixel wide and high for tiny pictures.
        val small = Bitmap.createScaledBitmap(picture, maxOf(1, picture.width / factor), maxOf(1, picture.height / factor), true)
        Canvas(picture).drawBitmap(small, null, Rect(0, 0, picture.width, picture.height), Paint(Paint.FILTER_BITMAP_FLAG))
    }

    /**
     * setSaturation takes a factor, so 100 becomes 1 (unchanged), 0 gives grey and 200 doubles the
     * saturation.
     */
    private fun saturation(value: Int) = ColorMatrixColorFilter(ColorMatrix().apply { setSaturation(value / 100f) })

    /** The part of the picture that fills the photo's ratio, centred. */
    private fun centerCrop(picture: Bitmap, photo: Bitmap): Rect {
        // The larger ratio makes the crop cover the photo. Example: for a 1000x500 photo and an
        // 800x800 picture, scale is 1.25, the crop is 800x400 and the Rect is (0, 200, 800, 600).
        val scale = maxOf(photo.width / picture.width.toFloat(), photo.height / picture.height.toFloat())
        val w = (photo.width / scale).toInt()
        val h = (photo.height / scale).toInt()
        return Rect((picture.width - w) / 2, (picture.height - h) / 2, (picture.width + w) / 2, (picture.height + h) / 2)
    }
}
