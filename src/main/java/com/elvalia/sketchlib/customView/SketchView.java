package com.elvalia.sketchlib.customView;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.elvalia.gesture.detector.RotateGestureDetector;

import shared.features.bitmap.BitmapLoader;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The sketch viewer shows the bitmap and applies the touch matrix to the sketch layout.
 */
public final class SketchView extends View {

    /**
     * source bitmap to draw
     */
    @Nullable
    private Bitmap sourceBitmap;

    /**
     * Background bitmap
     */
    @Nullable
    private Bitmap backgroundBitmap;

    /**
     * Source bitmap width
     */
    private int bitmapWidth;

    /**
     * Source bitmap height
     */
    private int bitmapHeight;

    /**
     * base scale to fit bitmap to view
     */
    private float baseScale;

    /**
     * x axis offset
     */
    private float offsetX;

    /**
     * y axis offset
     */
    private float offsetY;

    /**
     * current scale factor
     */
    private float scale;

    /**
     * current x translation
     */
    private float translateX;

    /**
     * current y translation
     */
    private float translateY;

    /**
     * maximum scale limit (so you dont zoom too much)
     */
    private float maxScale;

    /**
     * minimum scale limit (so you dont zoom too little)
     */
    private float minScale;

    /**
     * scale detector to detect zoom events
     */
    @NotNull
    private final ScaleGestureDetector scaleDetector;

    /**
     * gesture detector to detect movement events
     */
    @NotNull
    private final GestureDetector gestureDetector;

    /**
     * rotation detector to detect rotation events
     */
    @NotNull
    private final RotateGestureDetector rotationDetector;

    /**
     * main paint of this view
     */
    @NotNull
    private final Paint paint;

    /**
     * fit bitmap to view matrix
     */
    @NotNull
    private final Matrix fitMatrix;

    /**
     * actual matrix to draw the sketch (so you can move and zoom)
     */
    @NotNull
    private final Matrix matrix;

    /**
     * bg matrix for transform on background image
     */
    @NotNull
    private final Matrix backgroundMatrix;

    /**
     * view width
     */
    private int viewWidth;
    /**
     * view height
     */
    private int viewHeight;
    /**
     * clip bounds of the fitted bitmap
     */
    @NotNull
    private RectF clipBounds;

    /**
     * set after the first size change or bitmap, once both are there the bitmap fit is calculated
     */
    private boolean sizeReady;

    /**
     * background image on or off
     */
    private boolean isBackgroundMode;

    @Nullable
    private StandaloneSketchLayout sketchLayout;

    public SketchView(@NotNull Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // initialize rotation
        rotationDetector = new RotateGestureDetector(context, new RotateGestureDetector.SimpleOnRotateGestureListener() {
            @Override
            public boolean onRotate(@NotNull RotateGestureDetector detector) {
                // The pivot is the bitmap center mapped through the current matrix, so the sketch
                // turns about its own on-screen center, not the view center.
                float[] points = new float[]{bitmapWidth / 2f, bitmapHeight / 2f};
                matrix.mapPoints(points);
                matrix.postRotate(-detector.getRotationDegreesDelta(), points[0], points[1]);
                invalidate();
                return true;
            }
        });


        // initialize scale detector
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());

        // initlize gesture detector
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(@NotNull MotionEvent event) {
                // Restores the fitted scale and offset, dropping all zoom, pan and rotation.
                matrix.reset();
                updateMatrix();
                return super.onDoubleTap(event);
            }

            @Override
            public boolean onScroll(@Nullable MotionEvent event1, @Nullable MotionEvent event2, float distanceX, float distanceY) {
                // post translate (move object)
                matrix.postTranslate(-distanceX, -distanceY);
                // distanceX/Y are old minus new position, hence the negation to follow the finger.
                translateX -= distanceX;
                translateY -= distanceY;
                return true;
            }
        });

        // initialize rest
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fitMatrix = new Matrix();
        matrix = new Matrix();
        backgroundMatrix = new Matrix();
        clipBounds = new RectF();

        maxScale = 2.0f;
        minScale = 0.5f;
    }

    @Nullable
    public final Bitmap getSavedBitmap() {
        if (sourceBitmap != null) {
            // Drawing goes onto a mutable copy, so sourceBitmap is not changed by saving.
            var savedBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
            var canvas = new Canvas(savedBitmap);

            // if background mode then draw background first to save result
            if (isBackgroundMode && backgroundBitmap != null) {
                float scaleX = (float) savedBitmap.getWidth() / backgroundBitmap.getWidth();
                float scaleY = (float) savedBitmap.getHeight() / backgroundBitmap.getHeight();

                // Max makes the background cover the whole result, anchored top-left. Example:
                // result 1000x800, background 500x500: scales 2 and 1.6, so 2 is used and 200 px
                // fall off the bottom.
                float scale = Math.max(scaleX, scaleY);

                Matrix scaleMatrix = new Matrix();
                scaleMatrix.setScale(scale, scale);
                canvas.drawBitmap(backgroundBitmap, scaleMatrix, paint);
            }

            if (sketchLayout != null) {
                // Converts the screen matrix to bitmap pixels: the fit offset is removed first,
                // then baseScale. Example: baseScale 0.5, offset (0,100): screen (50,150) becomes
                // bitmap (100,100).
                var targetMatrix = new Matrix(matrix);
                targetMatrix.postTranslate(-offsetX, -offsetY);
                targetMatrix.postScale(1f / baseScale, 1f / baseScale);
                sketchLayout.drawSketch(canvas, targetMatrix);
            }

            return savedBitmap;
        }

        return null;
    }

    /**
     * set given sketch layout to draw over the image
     *
     * @param sketchLayout the sketchlayout with sketches that will be used for draw and transform
     * @param isDirty      if you want to keep the current matrix
     */
    public final void setSketchLayout(@NotNull StandaloneSketchLayout sketchLayout, boolean isDirty) {
        this.sketchLayout = sketchLayout;

        if (!isDirty) {
            updateMatrix();
        }

        invalidate();
    }

    /**
     * Requires sourceBitmap and a measured view; it runs only once both setImageBitmap and
     * onSizeChanged have happened.
     */
    private void fitBitmap() {
        // save current bitmap size
        bitmapWidth = sourceBitmap.getWidth();
        bitmapHeight = sourceBitmap.getHeight();

        var scaleX = (float) viewWidth / bitmapWidth;
        var scaleY = (float) viewHeight / bitmapHeight;

        // Min fits the whole bitmap inside the view. Example: view 1080x1920, bitmap 2000x1000:
        // 0.54 wins, image is 1080x540 with offsetY (1920-540)/2 = 690, and zoom is limited to
        // 0.27..1.08.
        float fitScale = Math.min(scaleX, scaleY);
        baseScale = fitScale;
        maxScale = baseScale * 2;
        minScale = baseScale / 2;

        offsetX = (viewWidth - bitmapWidth * fitScale) / 2;
        offsetY = (viewHeight - bitmapHeight * fitScale) / 2;

        clipBounds.left = offsetX;
        clipBounds.right = offsetX + bitmapWidth * fitScale;
        clipBounds.top = offsetY;
        clipBounds.bottom = offsetY + bitmapHeight * fitScale;

        scale = fitScale;
        this.translateX = offsetX;
        this.translateY = offsetY;

        fitMatrix.reset();
        fitMatrix.preScale(baseScale, baseScale);
        fitMatrix.postTranslate(offsetX, offsetY);

        // reset the sketch matrix to the fitted position
        updateMatrix();
    }

    private void updateMatrix() {
        matrix.reset();
        matrix.preScale(baseScale, baseScale);
        matrix.postTranslate(offsetX, offsetY);
        scale = baseScale;
        translateX = offsetX;
        translateY = offsetY;
    }

    @Override
    protected void onDraw(@Nullable Canvas canvas) {
        super.onDraw(canvas);

        if (canvas != null) {
            // Nothing is drawn outside the fitted image area, including background and sketches.
            canvas.clipRect(clipBounds);
        }

        // draw image depending on mode
        if (!isBackgroundMode && sourceBitmap != null) {
            if (canvas != null) {
                canvas.drawBitmap(sourceBitmap, fitMatrix, paint);
            }
        } else if (isBackgroundMode) {
            // draw bg
            if (backgroundBitmap != null && canvas != null) {
                canvas.drawBitmap(backgroundBitmap, backgroundMatrix, paint);
            }
        }

        // draw sketches
        if (sketchLayout != null) {
            sketchLayout.drawSketch(canvas, matrix);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = w;
        viewHeight = h;

        // First of size or bitmap only sets the flag; whichever arrives second triggers the fit.
        if (sizeReady && sourceBitmap != null) {
            // we want to pass valid values default ones are 0,0
            fitBitmap();
        } else {
            sizeReady = true;
        }
    }

    @Override
    public boolean onTouchEvent(@Nullable MotionEvent event) {
        if (event != null) {
            // pass it to other handlers
            scaleDetector.onTouchEvent(event);
            gestureDetector.onTouchEvent(event);
            rotationDetector.onTouchEvent(event);
            invalidate();
        }

        // Always true, so the view keeps getting the rest of each gesture.
        return true;
    }

    @SuppressLint("CheckResult")
    public final void setBackgroundImage(@Nullable String path) {
        // The matrix is reset even if loading fails; backgroundBitmap is then null and the mode
        // stays unchanged.
        backgroundMatrix.reset();

        if (path != null) {
            backgroundBitmap = BitmapLoader.load(path, 1000);

            if (backgroundBitmap != null) {
                // Max covers the fitted image area, and the result is centered in the view. Before
                // fitBitmap has run clipBounds is empty and the scale is 0.
                float scaleX = clipBounds.width() / backgroundBitmap.getWidth();
                float scaleY = clipBounds.height() / backgroundBitmap.getHeight();

                float scale = Math.max(scaleX, scaleY);

                float translateX = (viewWidth - backgroundBitmap.getWidth() * scale) / 2;
                float translateY = (viewHeight - backgroundBitmap.getHeight() * scale) / 2;

                backgroundMatrix.setScale(scale, scale);
                backgroundMatrix.postTranslate(translateX, translateY);

                // set bg mode true
                isBackgroundMode = true;
                invalidate();
            }
        }
    }

    public final void setBackgroundModeEnd() {
        // Takes effect on the next redraw; no invalidate here.
        isBackgroundMode = false;
    }

    public final void setImageBitmap(@NotNull Bitmap bitmap) {
        sourceBitmap = bitmap;

        if (sizeReady) {
            fitBitmap();
        } else {
            sizeReady = true;
        }
    }

    public SketchView(Context context) {
        this(context, null, 0);
    }

    public SketchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(@NotNull ScaleGestureDetector detector) {
            // dont let the object get too small or too large
            float scaleFactor = Math.max(0.1f, Math.min(detector.getScaleFactor(), 3.0f));
            matrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
            scale *= scaleFactor;

            // On overshoot a second scale about the same focus brings the total exactly to the
            // limit. Example: max 1.08, scale 1.2 gives a factor of 0.9.
            if (scale > maxScale) {
                matrix.postScale(maxScale / scale, maxScale / scale, detector.getFocusX(), detector.getFocusY());
                scale = maxScale;
            } else if (scale < minScale) {
                matrix.postScale(minScale / scale, minScale / scale, detector.getFocusX(), detector.getFocusY());
                scale = minScale;
            }

            return true;
        }
    }
}
