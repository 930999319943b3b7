/*
 * Robolectric tests of TiltActivity's fragment view. edgeWidth renders the view to a bitmap and
 * counts how many pixels in the middle row fall between the background and disc intensities, so a
 * wider count means a blurrier edge. The first test measures with the band in its starting place,
 * then after a touch at the top of the view. The second test recreates the activity and checks
 * that the same fragment instance is kept, shown once and still drawn sharp.
 */
package com.elvalia.tiltshift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TiltActivityTest {

    /** Pixels of the picture's middle row between the placeholder's blue background and orange disc: its edges' width. */
    private static int edgeWidth(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        int n = 0, disc = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            // Only the red channel of the middle row is sampled: values strictly between 60 and
            // 225 count as edge, and values of 225 or more count as disc.
            int red = Color.red(bitmap.getPixel(x, view.getHeight() / 2));
            if (red > 60 && red < 225) n++;
            if (red >= 225) disc++;
        }
        // Guards against measuring a blank or shifted picture; the disc must cover more than half
        // the row.
        assertTrue("the disc is drawn", disc > view.getWidth() / 2);
        return n;
    }

    @Test public void sharpInTheBandBlurredOutsideItAndDraggingMovesTheBand() {
        View view = Robolectric.buildActivity(TiltActivity.class).setup().get().tiltFragment.getView();
        int sharp = edgeWidth(view);
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at x 10, y 0 is enough to move the band away from the middle row,
        // which then has to be blurred.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 0, 0));
        int blurred = edgeWidth(view);
        assertTrue("sharp edges: " + sharp, sharp < 10);
        // At most 9 transition pixels pass as sharp, and at least 17 are needed to count as
        // blurred.
        assertTrue("blurred edges: " + blurred, blurred > 16);
    }

    @Test public void recreatedActivityReusesAndShowsTheFragment() {
        ActivityController<TiltActivity> controller = Robolectric.buildActivity(TiltActivity.class).setup();
        TiltFragment fragment = controller.get().tiltFragment;
        TiltActivity recreated = controller.recreate().get();
        // After recreate() tears the activity down and rebuilds it, the new activity must hold the
        // very same fragment object.
        assertSame(fragment, recreated.tiltFragment);
        // Exactly one fragment means recreation did not add a second copy alongside the kept one.
        assertEquals(1, recreated.getSupportFragmentManager().getFragments().size());
        assertTrue(fragment.isVisible());
        assertTrue(edgeWidth(fragment.getView()) < 10);
    }
}
