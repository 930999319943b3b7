package com.elvalia.tiltshift;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * Shows the tilt-shift picture: the target blurred outside a horizontal focus band, the source sharp inside it,
 * with soft edges. Dragging moves the band. Kept over configuration changes, with its bitmaps.
 */
public class TiltFragment extends Fragment {

    private Bitmap src;
    private Bitmap blurred;

    public void setBitmaps(Bitmap src, Bitmap target) {
        this.src = src;
        this.blurred = blur(target);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new TiltView(inflater.getContext(), src, blurred);
    }

    /** Two box-blur passes (rows, then columns) with a radius of 1/40 of the bitmap's long side. */
    static Bitmap blur(Bitmap bitmap) {
        if (bitmap == null) return null;
        int w = bitmap.getWidth(), h = bitmap.getHeight(), r = Math.max(1, Math.max(w, h) / 40);
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        pixels = boxPass(boxPass(pixels, h, w, 1, w, r), w, h, w, 1, r);
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /** Averages each of `lines` lines of n pixels (step apart, lines lineStep apart) over 2r+1 pixels. */
    private static int[] boxPass(int[] in, int lines, int n, int step, int lineStep, int r) {
        int[] out = new int[in.length];
        for (int line = 0; line < lines; line++) {
            for (int i = 0; i < n; i++) {
                int[] sum = new int[4];
                for (int k = i - r; k <= i + r; k++) {
                    int c = in[line * lineStep + Math.min(n - 1, Math.max(0, k)) * step];
                    for (int ch = 0; ch < 4; ch++) sum[ch] += (c >>> (ch * 8)) & 0xff;
                }
                int c = 0;
                for (int ch = 0; ch < 4; ch++) c |= (sum[ch] / (2 * r + 1)) << (ch * 8);
                out[line * lineStep + i * step] = c;
            }
        }
        return out;
    }

    static class TiltView extends View {
        private final Bitmap sharp;
        private final Bitmap blurred;
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final Paint mask = new Paint();
        private final Matrix matrix = new Matrix();
        private float focusY = -1; // the band's centre; the middle until dragged

        TiltView(Context context, Bitmap sharp, Bitmap blurred) {
            super(context);
            this.sharp = sharp;
            this.blurred = blurred;
            mask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            if (sharp == null || blurred == null) return;
            int w = getWidth(), h = getHeight();
            if (focusY < 0) focusY = h / 2f;
            canvas.drawBitmap(blurred, fit(blurred, w, h), paint);
            // the sharp picture, kept only in the band: opaque h/8 high, fading out over h/8 above and below
            int layer = canvas.saveLayer(0, 0, w, h, null);
            canvas.drawBitmap(sharp, fit(sharp, w, h), paint);
            mask.setShader(new LinearGradient(0, focusY - h * 3 / 16f, 0, focusY + h * 3 / 16f,
                    new int[] {Color.TRANSPARENT, Color.BLACK, Color.BLACK, Color.TRANSPARENT},
                    new float[] {0, 1 / 3f, 2 / 3f, 1}, Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, w, h, mask);
            canvas.restoreToCount(layer);
        }

        private Matrix fit(Bitmap bitmap, int w, int h) {
            matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(0, 0, w, h),
                    Matrix.ScaleToFit.CENTER);
            return matrix;
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            focusY = event.getY();
            invalidate();
            return true;
        }
    }
}
