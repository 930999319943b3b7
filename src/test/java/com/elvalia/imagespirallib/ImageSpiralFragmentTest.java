/*
 * Runs the spiral fragment under Robolectric with native graphics. The tests cover the full
 * pick-and-save path, a denied permission, a missing bitmap, and category tab labels. Work that
 * runs on Rx threads and posts back to the main thread is awaited with idleUntil, which sleeps and
 * drains the main looper until a condition holds. The save test builds a synthetic photo whose
 * pixel colours show where each layer was drawn.
 */
package com.elvalia.imagespirallib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.elvalia.imagespirallib.model.CategoryDataInfo;
import com.elvalia.imagespirallib.model.ShapeDataWrapper;
import com.elvalia.imagespirallib.selection.ImageSpiralSelectionView;
import com.elvalia.imagespirallib.shape.Translation;
import com.elvalia.imagespirallib.spiralview.ImageSpiralView;
import com.google.android.material.tabs.TabLayout;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import kotlin.Unit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaScannerConnection;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageSpiralFragmentTest {

    private static final int GREY = Color.rgb(128, 128, 128);

    /** Waits for work on Rx's threads that posts back to the main thread. */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // The loop gives up after at most 500 rounds of 20 ms, about ten seconds, and the assert
        // then fails the test.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            // Sleeping only lets the background threads run; the posted main-thread callbacks run
            // only when the looper is idled.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static ImageSpiralFragment start(FragmentActivity activity, Bitmap photo) {
        ImageSpiralFragment fragment = ImageSpiralFragment.Factory.create();
        fragment.setBitmap(photo);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    @Test public void tappedSpiralIsSavedAroundTheSubject() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // a red subject in the middle of a grey photo
        Bitmap photo = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        photo.eraseColor(GREY);
        for (int y = 60; y < 140; y++) for (int x = 60; x < 140; x++) photo.setPixel(x, y, Color.RED);
        String[] saved = new String[1];
        ImageSpiralFragment fragment = ImageSpiralFragment.Factory.create();
        fragment.setBitmap(photo);
        fragment.setOnResultListener(path -> { saved[0] = path; return Unit.INSTANCE; });
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        // On start, the fragment is expected to ask for a permission with request code 32, the
        // same code the denial test replies with.
        assertEquals(32, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(2, ((TabLayout) activity.findViewById(R.id.spiralCategoriesTabLayout)).getTabCount());

        // the first shape: an orange disc behind the subject, a green bar in front of it
        RecyclerView list = activity.findViewById(R.id.spiralRecyclerView);
        // Clicking the first holder assumes the list has already bound at least one item after the
        // looper was idled.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        ImageSpiralView spiralView = activity.findViewById(R.id.spiralView);
        // The pixel at (100, 130) lies inside the red square, so it stops being red only once the
        // front layer has been drawn over the subject.
        idleUntil(() -> spiralView.getResultBitmap().getPixel(100, 130) != Color.RED);

        activity.findViewById(R.id.saveButton).performClick();
        // The result listener is called from an asynchronous save, so the test polls until it has
        // set the path.
        idleUntil(() -> saved[0] != null);
        // The saved file is expected to have been passed to the media scanner.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0]));
        Bitmap result = BitmapFactory.decodeFile(saved[0]);
        // The result is expected to keep the photo's 200 px width instead of the view's size.
        assertEquals(200, result.getWidth());
        // The corner (5, 5) lies outside both the disc and the bar, so it keeps the photo's grey.
        assertEquals(GREY, result.getPixel(5, 5));
        // The point (15, 100) lies left of the subject, which spans 60 to 139, so the orange disc
        // shows there.
        assertEquals(0xFFFF9800, result.getPixel(15, 100));
        // The centre stays red because the disc is drawn behind the subject.
        assertEquals(Color.RED, result.getPixel(100, 100));
        // The point (100, 130) lies inside the subject, so green there shows that the bar is drawn
        // in front of it.
        assertEquals(0xFF4CAF50, result.getPixel(100, 130));
    }

    @Test public void deniedPermissionClosesTheScreen() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ImageSpiralFragment fragment = start(activity, Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
        // Replying with the same request code and a denial is expected to finish the host
        // activity.
        fragment.onRequestPermissionsResult(32, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }

    @Test public void missingBitmapCallsTheErrorListener() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Throwable[] error = new Throwable[1];
        ImageSpiralFragment fragment = ImageSpiralFragment.Factory.create();
        fragment.setOnErrorListener(e -> { error[0] = e; return Unit.INSTANCE; });
        // No bitmap was set, so adding the fragment is expected to report an
        // IllegalArgumentException through the error listener.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        assertTrue(error[0] instanceof IllegalArgumentException);
    }

    @Test public void categoryTabShowsTheTranslationForTheDeviceLanguageElseTheName() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.GERMAN);
        ImageSpiralSelectionView view;
        try {
            view = new ImageSpiralSelectionView(activity);
        } finally {
            // The locale is restored before the state is set, so the German label can only come
            // from a language read when the view was built.
            Locale.setDefault(before);
        }
        view.setCategoryViewState(new CategoryViewState(new ShapeDataWrapper(Collections.emptyList(), Arrays.asList(
                new CategoryDataInfo(Arrays.asList(new Translation("tr", "Sarmallar"), new Translation("de", "Spiralen")), "Spirals", 1, false),
                new CategoryDataInfo(Collections.singletonList(new Translation("tr", "Kareler")), "Frames", 2, false)),
                Arrays.asList(0, 0))));
        TabLayout tabs = view.findViewById(R.id.spiralCategoriesTabLayout);
        assertEquals("Spiralen", tabs.getTabAt(0).getText());
        // The second category has no German translation, so its plain name is expected instead.
        assertEquals("Frames", tabs.getTabAt(1).getText());
    }
}
