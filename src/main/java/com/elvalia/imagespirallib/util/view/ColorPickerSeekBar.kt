/*
 * Turns a seek bar's position into an opaque RGB color and reports it through its own listener
 * interface. Each constructor registers the bar as its own change listener. onSizeChanged repaints
 * the track with a rounded rainbow gradient and sets the range to 0..1791, and onProgressChanged
 * maps progress onto the same color stops the track shows. Touch start and stop are forwarded
 * unchanged, and nothing is reported until setOnColorSeekbarChangeListener has been called.
 */
package com.elvalia.imagespirallib.util.view

import android.content.Context
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Shader
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.util.AttributeSet
import android.widget.SeekBar
import com.elvalia.imagespirallib.R

class ColorPickerSeekBar : SeekBar, SeekBar.OnSeekBarChangeListener {

    /**
     * The only receiver of color events; it stays null until set, so progress changes before then
     * are dropped.
     */
    private var listener: ColorSeekbarChangeListener? = null

    fun setOnColorSeekbarChangeListener(listener: ColorSeekbarChangeListener) {
        this.listener = listener
    }

    constructor(context: Context) : super(context) {
        // The bar listens to itself, so a later external setOnSeekBarChangeListener call would
        // replace this and stop all callbacks.
        setOnSeekBarChangeListener(this)
    }

    constructor(context: Context, attrs: AttributeSet) : super(
        context,
        attrs
    ) {
        setOnSeekBarChangeListener(this)
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        setOnSeekBarChangeListener(this)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The gradient is rebuilt on every resize because its length depends on the measured
        // width.
        applyGradient()
    }

    private fun applyGradient() {
        // Subtracting the thumb width shortens the gradient, and past its end CLAMP extends the
        // last color, white.
        val width = measuredWidth - thumb.intrinsicWidth
        // With null positions, the eight stops are spaced evenly, giving the seven segments that
        // onProgressChanged reproduces.
        val rainbow = intArrayOf(
            Color.BLACK,
            Color.BLUE,
            Color.GREEN,
            Color.CYAN,
            Color.RED,
            Color.MAGENTA,
            Color.YELLOW,
            Color.WHITE
        )
        val shader = LinearGradient(
            0f, 0f, width.toFloat(), 0f, rainbow,
            null, Shader.TileMode.CLAMP
        )
        val radius = context.resources.getDimension(R.dimen.spiral_color_seekbar_radius)
        // The eight values give the x and y radius of all four corners.
        val radii = floatArrayOf(radius, radius, radius, radius, radius, radius, radius, radius)
        val shape = RoundRectShape(radii, null, null)
        val shapeDrawable = ShapeDrawable(shape)
        val paint = shapeDrawable.paint
        paint.shader = shader
        progressDrawable = shapeDrawable
        // Seven gradient segments of 256 steps each
        max = 1791
    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        if (listener == null) {
            return
        }
        // Each 256-step segment blends between two neighbouring colors of the gradient
        var r: Int
        var g: Int
        var b: Int
        // For example, progress 100 gives (0,0,100), a dark blue.
        if (progress < 256) {
            r = 0
            g = 0
            b = progress
        } else if (progress < 512) {
            r = 0
            g = progress % 256
            b = 255 - progress % 256
        } else if (progress < 768) {
            r = 0
            g = 255
            b = progress % 256
        } else if (progress < 1024) {
            // From cyan to red, red rises while green and blue fall together.
            r = progress % 256
            g = 255 - progress % 256
            b = 255 - progress % 256
        } else if (progress < 1280) {
            r = 255
            g = 0
            b = progress % 256
        } else if (progress < 1536) {
            r = 255
            g = progress % 256
            b = 255 - progress % 256
        } else if (progress >= 1792) {
            r = 0
            g = 0
            b = 0
        } else {
            r = 255
            g = 255
            b = progress % 256
        }
        // Alpha is fixed at 255, so the reported color is always opaque.
        listener?.onColorChanged(seekBar, Color.argb(255, r, g, b), fromUser)
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        listener?.onStartTrackingTouch2(seekBar)
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        listener?.onStopTrackingTouch2(seekBar)
    }

    /**
     * The tracking methods end in 2, which keeps them distinct from the same-named
     * SeekBar.OnSeekBarChangeListener methods this class also implements.
     */
    interface ColorSeekbarChangeListener {

        fun onStartTrackingTouch2(seekBar: SeekBar)

        fun onColorChanged(seekBar: SeekBar, color: Int, fromUser: Boolean)

        fun onStopTrackingTouch2(seekBar: SeekBar)
    }
}
