/*
 * Checks how ImageSpiralView fits a shape layer into a photo, tints it with the shape's colour and
 * shifts that tint's hue. The same state is read in two ways: the view's own drawing at view size,
 * and getResultBitmap at the photo's size. A later resize shows that the layer is fitted again
 * along with the photo.
 */
package com.elvalia.imagespirallib.spiralview;

import static com.elvalia.imagespirallib.ImageSpiralFragmentTest.idleUntil;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import com.elvalia.imagespirallib.bitmap.ShapeBitmapResult;
import com.elvalia.imagespirallib.shape.ShapeData;
import com.elvalia.imagespirallib.shape.ShapeLayer;
import com.elvalia.imagespirallib.shape.ShapeLoadResult;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageSpiralViewTest {

    /**
     * A 200x100 photo in a 100x80 view is fitted at scale 0.5 into (0, 15, 100, 65); a 50x50 layer is fitted into
     * that at scale 1, at (25, 15); saved at the photo's size, the layer covers x 50..150.
     */
    @Test public void layerIsFittedIntoThePhotoAndTintedWithTheShiftedHue() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The layer is plain white and is written to a PNG file, because a ShapeLayer refers to
        // its image by file path; the red seen later can only come from the shape's colour.
        Bitmap layer = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
        layer.eraseColor(Color.WHITE);
        File file = new File(activity.getFilesDir(), "layer.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            layer.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Bitmap photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);

        ImageSpiralView view = new ImageSpiralView(activity);
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 80);
        view.setBitmap(photo);
        // The shape data carries a red colour; the assertions below expect the white layer to be
        // drawn in that red.
        view.setShapeLoadResult(new ShapeLoadResult.Layer(new ShapeBitmapResult.Success(null),
                new ShapeData(true, "#FF0000"), Collections.singletonList(new ShapeLayer(file.getPath(), 1))));
        // Layers are loaded asynchronously, so the test polls until the saved bitmap turns red at
        // (100, 50), the middle of the layer's span x 50..150 in photo coordinates.
        idleUntil(() -> view.getResultBitmap().getPixel(100, 50) == Color.RED);

        Bitmap shown = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        // y 5 is above the fitted photo, whose top is at 15, so nothing is drawn there.
        assertEquals(Color.TRANSPARENT, shown.getPixel(50, 5));
        // x 10 lies inside the photo but left of the layer, which starts at 25, so the blue photo
        // shows through.
        assertEquals(Color.BLUE, shown.getPixel(10, 40));
        assertEquals(Color.RED, shown.getPixel(50, 40));
        assertEquals(Color.BLUE, shown.getPixel(90, 40));
        Bitmap saved = view.getResultBitmap();
        // x 45 is just left of the layer's saved span, which begins at 50; x 55 is just inside it.
        assertEquals(Color.BLUE, saved.getPixel(45, 50));
        assertEquals(Color.RED, saved.getPixel(55, 50));

        // hue 0 + 120 degrees: red becomes green
        view.setShapeColorFilter(120);
        // The saved bitmap reflects the new hue immediately, with no looper idling.
        assertEquals(Color.GREEN, view.getResultBitmap().getPixel(100, 50));

        // resized to 200x160, the photo fills (0, 30, 200, 130) and the layer is refit with it, to (50, 30, 150, 130)
        view.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(160, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 200, 160);
        Bitmap resized = Bitmap.createBitmap(200, 160, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(resized));
        // (140, 120) is inside the refitted layer at (50, 30, 150, 130).
        assertEquals(Color.GREEN, resized.getPixel(140, 120));
        // The saved bitmap stays at the photo's 200x100 size after the view is resized, so the
        // layer still spans x 50..150 and x 145 falls inside it.
        assertEquals(Color.GREEN, view.getResultBitmap().getPixel(145, 50));
    }
}
