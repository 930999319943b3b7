/*
 * Robolectric tests of how SketchActivity fetches a sketch over HTTPS and lays it over the photo,
 * run against the server that SketchServers starts. The helpers write a 200x150 PNG to the cache
 * dir and launch the activity with that file's path in the "selectedImagePath" extra. They also
 * click mode tiles and then idle the main looper, count pixels of one exact colour, and count
 * opaque pixels per column. sketched() is the shared starting point: it starts the server process,
 * picks single mode and waits until white pixels appear in the saved bitmap. The tests cover where
 * each mode places the sketch, restyling while the same svg object is kept, views built in code,
 * and the error paths.
 */
package com.elvalia.sketchlib;

import static com.elvalia.sketchlib.SketchServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.editor.sketch.R;
import com.elvalia.sketchlib.activity.SketchActivity;
import com.elvalia.sketchlib.customView.SketchMode;
import com.elvalia.sketchlib.customView.SketchView;
import com.elvalia.sketchlib.customView.StandaloneSketchLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SketchActivityTest {
    /**
     * Background colour of every generated photo; tests count it or compare against it to see
     * where the photo still shows through the sketch.
     */
    static final int PHOTO = 0xff9090c0;

    /** A 200x150 photo, with a dark block on its left half unless plain. */
    static File photo(boolean plain) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(PHOTO);
        // drawRect's right and bottom edges are exclusive, so the dark block covers x 40 to 99 and
        // y 30 to 109, inside the left half and away from the bottom-right corner that later tests
        // sample.
        if (!plain) new Canvas(bitmap).drawRect(40, 30, 100, 110, paint(0xff101010));
        // Each flag value has its own file name, so a plain photo never overwrites the blocked
        // one; repeat calls with the same flag overwrite their earlier file.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), plain ? "plain.png" : "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the exact PHOTO value survives encoding and decoding; the
            // exact-match assertions elsewhere rely on this.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    static android.graphics.Paint paint(int color) {
        android.graphics.Paint paint = new android.graphics.Paint();
        paint.setColor(color);
        return paint;
    }

    static SketchActivity start(String path) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SketchActivity.class).putExtra("selectedImagePath", path);
        // setup() takes the activity through create, start, resume and visible, so its views can
        // be clicked straight away.
        return Robolectric.buildActivity(SketchActivity.class, intent).setup().get();
    }

    static void pick(SketchActivity activity, int id) {
        activity.findViewById(id).performClick();
        // Runs whatever the click posted to the main thread before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /** The activity with a photo, single mode picked and the stand-in's sketch drawn. */
    static SketchActivity sketched() throws Exception {
        SketchServers.standIn();
        SketchActivity activity = start(photo(false).getPath());
        pick(activity, R.id.fl_item_single_standalone_sketch);
        // The sketch arrives on network threads, so this polls until white pixels show up in the
        // saved bitmap; it fails after roughly ten seconds.
        waitFor(() -> count(activity.getSketchView().getSavedBitmap(), Color.WHITE) > 0);
        return activity;
    }

    /**
     * Counts exact ARGB matches only, so anti-aliased edge pixels in nearby shades are not
     * counted.
     */
    static int count(Bitmap bitmap, int color) {
        int n = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) if (bitmap.getPixel(x, y) == color) n++;
        }
        return n;
    }

    static Object field(Object layout, String name) throws Exception {
        // getDeclaredField only finds fields declared on StandaloneSketchLayout itself, and
        // renaming a field makes the test throw NoSuchFieldException when it runs.
        Field field = StandaloneSketchLayout.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(layout);
    }

    @Test
    public void singleModeDrawsTheServersSketchOverThePhoto() throws Exception {
        SketchActivity activity = sketched();
        Bitmap saved = activity.getSketchView().getSavedBitmap();
        assertEquals(200, saved.getWidth());
        // More than 100 white pixels shows that sketch strokes were drawn.
        assertTrue(count(saved, Color.WHITE) > 100);
        // The photo has 30000 pixels, and more than 10000 of them still being PHOTO shows the
        // sketch is drawn over the photo instead of replacing it.
        assertTrue(count(saved, PHOTO) > 10000);
        pick(activity, R.id.fl_item_none_standalone_sketch);
        // Switching to none must remove every white pixel at once, without waiting for the
        // network.
        assertEquals(0, count(activity.getSketchView().getSavedBitmap(), Color.WHITE));
    }

    /** The sketch's opaque pixels per column, drawn with its left edge at x 500. */
    static int[] columns(StandaloneSketchLayout layout) {
        // The canvas is much wider than the photo and the origin sits at x 500, leaving room on
        // both sides for the copies that double and flip modes draw.
        Bitmap bitmap = Bitmap.createBitmap(1200, 400, Bitmap.Config.ARGB_8888);
        Matrix matrix = new Matrix();
        matrix.setTranslate(500, 100);
        layout.drawSketch(new Canvas(bitmap), matrix);
        int[] columns = new int[1200];
        for (int x = 0; x < 1200; x++) {
            // Only fully opaque pixels count, so translucent or anti-aliased pixels do not shift
            // the column profile.
            for (int y = 0; y < 400; y++) if (Color.alpha(bitmap.getPixel(x, y)) == 255) columns[x]++;
        }
        return columns;
    }

    /**
     * first and last assume at least one column is non-zero; on an all-zero array they run past
     * the end and throw ArrayIndexOutOfBoundsException.
     */
    static int first(int[] c) {
        int x = 0;
        while (c[x] == 0) x++;
        return x;
    }

    static int last(int[] c) {
        int x = c.length - 1;
        while (c[x] == 0) x--;
        return x;
    }

    static int sum(int[] c) {
        int n = 0;
        for (int v : c) n += v;
        return n;
    }

    @Test
    public void modesPlaceTheSketch() throws Exception {
        SketchActivity activity = sketched();
        StandaloneSketchLayout layout = activity.getSketchLayout();
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        int[] single = columns(layout);
        // The expected value is the matrix origin 500, less a fifth of the screen width, plus 30.
        // For example, a width of 1000 gives 500 - 200 + 30 = 330, with a tolerance of 3 columns.
        assertEquals(500 - width / 5 + 30, first(single), 3); // the block's left edge, at x 40, less half a stroke

        pick(activity, R.id.fl_item_double_standalone_sketch);
        int[] twice = columns(layout);
        // Double mode must have twice the opaque pixels of single mode, within 2% of the
        // single-mode total.
        assertEquals(2 * sum(single), sum(twice), sum(single) / 50);
        // With a width of 1000, the doubled sketch must start 200 columns further left and end 600
        // columns further right than the single one.
        assertEquals(first(single) - width / 5, first(twice), 1);
        assertEquals(last(single) + width * 3 / 5, last(twice), 1);

        pick(activity, R.id.fl_item_flip_standalone_sketch);
        int[] flipped = columns(layout);
        // The 200-pixel span starts at 500 - width/5, and reflecting about its centre maps x to
        // mirror - x. For example, a width of 1000 gives a span of 300..499 and mirror 799, so
        // column 330 pairs with column 469.
        int mirror = 2 * (500 - width / 5) + 199, diff = 0;
        for (int x = first(single); x <= last(single); x++) diff += Math.abs(single[x] - flipped[mirror - x]);
        // The mirrored column profile may differ from the single one by less than 5% of its opaque
        // pixels.
        assertTrue(diff < sum(single) / 20);
        // The block sits off-centre, so a real flip must move the first opaque column; this
        // catches a flip that draws nothing different.
        assertNotEquals(first(single), first(flipped));

        pick(activity, R.id.fl_item_glitch_standalone_sketch);
        Bitmap glitch = Bitmap.createBitmap(1200, 400, Bitmap.Config.ARGB_8888);
        // Only the relative positions of the two colour copies matter here, so the identity matrix
        // is enough.
        layout.drawSketch(new Canvas(glitch), new Matrix());
        long redX = 0, red = 0, cyanX = 0, cyan = 0;
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 1200; x++) {
                int pixel = glitch.getPixel(x, y);
                // Only pure red and pure cyan pixels count, and the x positions of each are summed
                // to get their mean column.
                if (pixel == 0xffff0000) { red++; redX += x; }
                if (pixel == 0xff00ffff) { cyan++; cyanX += x; }
            }
        }
        assertTrue(red > 0 && cyan > 0);
        // Long integer division is precise enough here: the mean x of the cyan pixels must be left
        // of the mean x of the red ones.
        assertTrue(cyanX / cyan < redX / red);
    }

    @Test
    public void coloursAndWidthRestyleWithoutANewUpload() throws Exception {
        SketchActivity activity = sketched();
        StandaloneSketchLayout layout = activity.getSketchLayout();
        // Kept so the last assertion can show that every restyle below still holds this same svg
        // object.
        Object svg = field(layout, "svg");
        RecyclerView list = layout.findViewById(R.id.colorRecyclerView_standalone_sketch);
        // findViewHolderForAdapterPosition returns null for items that are not laid out, so this
        // relies on the colour list already being shown.
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals("#ff3b30-#007aff", layout.gradientColors);
        ShadowLooper.idleMainLooper();
        // offline, the held sketch is still restyled
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        assertEquals("none", layout.gradientColors);
        assertEquals("#ffcc00", layout.fillColor);
        ShadowLooper.idleMainLooper();
        // The new fill colour must reach the saved bitmap after one idle of the looper.
        assertTrue(count(activity.getSketchView().getSavedBitmap(), 0xffffcc00) > 0);

        SeekBar bar = layout.findViewById(R.id.seekBarLine_standalone_sketch);
        SeekBar.OnSeekBarChangeListener seek = shadowOf(bar).getOnSeekBarChangeListener();
        float scale = (Float) field(layout, "scale");
        // For a change made by the user, strokeWidth becomes 20 + progress * scale; for example,
        // scale 2 and progress 10 give 40.
        seek.onProgressChanged(bar, 10, true);
        assertEquals(20 + 10 * scale, (Float) field(layout, "strokeWidth"), 0.001f);
        // A change not made by the user (fromUser false) must leave strokeWidth as it was.
        seek.onProgressChanged(bar, 90, false);
        assertEquals(20 + 10 * scale, (Float) field(layout, "strokeWidth"), 0.001f);

        pick(activity, R.id.fl_item_glow_standalone_sketch);
        ShadowLooper.idleMainLooper();
        list.findViewHolderForAdapterPosition(4).itemView.performClick();
        // In glow mode, the same colour list sets the fill to white and puts the chosen colour
        // into glowColor.
        assertEquals("#ffffff", layout.fillColor);
        assertEquals("#34c759", layout.glowColor);
        seek.onProgressChanged(bar, 40, true);
        // glowWidth is 120 + progress * scale * 6; for example, scale 2 and progress 40 give 600.
        assertEquals(120 + 40 * scale * 6, (Float) field(layout, "glowWidth"), 0.001f);

        pick(activity, R.id.fl_item_glitch_standalone_sketch);
        seek.onProgressChanged(bar, 75, true);
        // In glitch mode, progress 75 must give a glitchScale of 0.9.
        assertEquals(0.9f, (Float) field(layout, "glitchScale"), 0.0001f);
        assertSame(svg, field(layout, "svg"));
    }

    @Test
    public void viewsBuiltInCodeWorkBeforeTheirPhoto() throws Exception {
        SketchActivity activity = start(photo(false).getPath());
        // This layout is built in code, is never attached and has no photo; processSketch must
        // still leave the mode at NONE instead of failing.
        StandaloneSketchLayout layout = new StandaloneSketchLayout(activity);
        layout.processSketch(false);
        assertEquals(SketchMode.NONE, layout.getSketchMode());

        SketchView view = new SketchView(activity);
        view.layout(0, 0, 100, 100);
        // Laying the view out twice at different sizes before it has an image checks that resizing
        // without a bitmap is handled.
        view.layout(0, 0, 400, 300);
        view.setImageBitmap(BitmapFactory.decodeFile(photo(false).getPath()));
        Bitmap shown = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shown));
        // The view is exactly twice the photo's size, and the photo's bottom-right corner is
        // outside the dark block. PHOTO at (395, 295) therefore shows that the image is drawn out
        // to the view's corner after the resize.
        assertEquals(PHOTO, shown.getPixel(395, 295));
    }

    static String snackbar(SketchActivity activity) {
        TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        // Returns null while no snackbar is shown; the waitFor conditions call equals on the
        // expected string, so a null here just keeps them polling.
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void failuresAreShownAndGoBackToNone() throws Exception {
        SketchActivity missing = start(new File(RuntimeEnvironment.getApplication().getCacheDir(), "missing.jpg").getPath());
        assertTrue(missing.isFinishing());
        assertEquals(missing.getString(R.string.crop_image_load_error_message), ShadowToast.getTextOfLatestToast());
        // Loading a missing file must be reported under the "CrashReporter" log tag, with the file
        // name in the throwable's message.
        assertTrue(ShadowLog.getLogsForTag("CrashReporter").get(0).throwable.getMessage().contains("missing.jpg"));

        SketchServers.standIn();
        SketchActivity plain = start(photo(true).getPath());
        pick(plain, R.id.fl_item_single_standalone_sketch);
        // With the plain photo, the server's answer must lead to the error_on_network snackbar,
        // and the mode must fall back to NONE.
        waitFor(() -> plain.getString(R.string.error_on_network).equals(snackbar(plain)));
        assertEquals(SketchMode.NONE, plain.getSketchLayout().getSketchMode());

        // From here on, every request gets status 213 with the body "clock", which the activity
        // must turn into the sketch_datetime_adjust snackbar.
        SketchServers.fake(213, "clock");
        SketchActivity clock = start(photo(false).getPath());
        pick(clock, R.id.fl_item_glow_standalone_sketch);
        waitFor(() -> clock.getString(R.string.sketch_datetime_adjust).equals(snackbar(clock)));
        assertEquals(SketchMode.NONE, clock.getSketchLayout().getSketchMode());

        SketchActivity offline = start(photo(false).getPath());
        ConnectivityManager network = (ConnectivityManager) offline.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(network).setActiveNetworkInfo(null);
        pick(offline, R.id.fl_item_single_standalone_sketch);
        // The offline dialog is already showing once the click and the looper idle finish, so no
        // waitFor is needed here.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(offline.getString(R.string.pip_lib_connection_error),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }
}
