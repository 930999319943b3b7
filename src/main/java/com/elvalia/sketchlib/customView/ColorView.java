package com.elvalia.sketchlib.customView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.appcompat.widget.AppCompatImageView;

import com.elvalia.sketchlib.R;
import com.squareup.picasso.Picasso;

import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;

/**
 * This view displays color to color ring and other info
 */
public final class ColorView extends AppCompatImageView {

    private Paint colorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint secondPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF arcBounds = new RectF();

    private float centerX;
    private float centerY;

    private boolean selected;
    private boolean imageMode;
    private boolean hasSecondColor;

    public ColorView(Context context) {
        super(context);
        initDimensions(context);
    }

    public ColorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDimensions(context);
    }

    public ColorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initDimensions(context);
    }

    /**
     * this view can be wrap_content due to functionality we save the ring dimension before
     * view is drawed depening onscreen dpi
     *
     * @param context
     */
    private void initDimensions(Context context) {
        // calculate usable area
        centerX = ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT) * 40 / 2.0f;
        // Both centers start at half of a 40dp box so a wrap_content view has a ring size before
        // layout; at 480 dpi that is 480/160*40/2 = 60 px. onSizeChanged later replaces them with
        // the measured size.
        centerY = ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT) * 40 / 2.0f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // draw picture
        if (imageMode) {
            // draw border around the image when selected
            if (selected) {
                // Both half-extents use centerX, so the border is always a square of side
                // 1.8*centerX around the center, even in a non-square view.
                arcBounds.set(centerX - centerX * 0.9f, centerY - centerX * 0.9f, centerX + centerX * 0.9f, centerY + centerX * 0.9f);
                // draw square border
                selectedPaint.setStyle(Paint.Style.STROKE);
                selectedPaint.setStrokeWidth(5);
                canvas.drawRect(arcBounds, selectedPaint);
            }
        } else {
            // set none image when there is no image
            setImageResource(R.drawable.ic_circle_none);
            // draw selecred ring for color
            if (selected) {
                selectedPaint.setStyle(Paint.Style.FILL);
                // The 0.9 disc is drawn before the 0.8 color disc, so only a ring of width
                // 0.1*centerX stays visible; swapping the order would hide the color.
                canvas.drawCircle(centerX, centerY, centerX * 0.9f, selectedPaint);
            }
            // draw actual color
            canvas.drawCircle(centerX, centerY, centerX * 0.8f, colorPaint);
            // draw arc if there is second color
            if (hasSecondColor) {
                arcBounds.set(centerX - centerX * 0.8f, centerY - centerX * 0.8f, centerX + centerX * 0.8f, centerY + centerX * 0.8f);
                // With useCenter true this fills a half-disc from 45° (lower right) clockwise to
                // 225° (upper left), so the lower-left half shows the second color over the first.
                canvas.drawArc(arcBounds, 45, 180, true, secondPaint);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Real size replaces the density estimate; later draws and gradients use the view's own
        // center.
        centerX = w * 0.5f;
        centerY = h * 0.5f;
    }

    public final void setBackgroundImage(@NotNull String url) {
        imageMode = true;
        hasSecondColor = false;
        var requestCreator = Picasso.get().load(StringsKt.trim(url).toString());
        // The progress drawable shows until Picasso sets the loaded image into this view.
        requestCreator.placeholder(R.drawable.custom_progress);
        requestCreator.into(this);
    }

    /**
     * set color to ring
     */
    public final void setColor(int color) {
        hasSecondColor = false;
        imageMode = false;
        // The shader must be cleared, otherwise a gradient left by setRainbowColor would still
        // paint instead of the plain color.
        colorPaint.setShader(null);
        colorPaint.setColor(color);
        invalidate();
    }

    /**
     * set gradient colors to ring
     */
    public final void setRainbowColor(int[] colors) {
        hasSecondColor = false;
        imageMode = false;
        // The gradient runs diagonally over the whole view with evenly spaced colors. It is fixed
        // at creation, so a size change afterwards does not stretch it.
        colorPaint.setShader(new LinearGradient(0, 0, centerX * 2, centerY * 2, colors, null, Shader.TileMode.MIRROR));
        invalidate();
    }

    public final void setSecondColor(int color) {
        secondPaint.setColor(color);
        // The base color or gradient is left as is; only the half-disc on top is turned on.
        hasSecondColor = true;
        imageMode = false;
        invalidate();
    }

    /**
     * set if this view is selected (ring in the given color under view)
     */
    public final void setSelectedColor(boolean selected, int color) {
        selectedPaint.setColor(color);
        // One color serves both the filled ring in color mode and the square border in image mode.
        this.selected = selected;
        invalidate();
    }
}
