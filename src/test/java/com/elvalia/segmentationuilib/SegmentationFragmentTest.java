/*
 * Drives SegmentationFragment end to end inside a plain FragmentActivity: it segments a small
 * photo, taps background, spiral and motion items, and reads either the preview bitmap or the
 * bitmap handed to the result listener. The helpers keep a fixed order: start sets the bitmap and
 * listeners before the fragment is committed, segmented waits for the mask, and pick or pickShape
 * open a tab and tap an item before accept presses the accept button and waits for a new result.
 * Background work runs on real threads, so waitFor alternates between idling the main looper and
 * sleeping in real time. Listener calls are collected in lists that each test asserts on.
 */
package com.elvalia.segmentationuilib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import com.elvalia.croppylib.ImageCropFragment;
import com.elvalia.deeplinklib.model.DeepLinkResult.SegmentationDeepLinkData;
import com.elvalia.segmentationuilib.databinding.LayoutSegmentationBinding;
import com.elvalia.segmentationuilib.views.background.BackgroundSelectionView;
import com.elvalia.segmentationuilib.views.segmentation.data.SegmentationDataState;
import com.elvalia.segmentationuilib.views.spiral.ImageSpiralViewModel;
import com.elvalia.segmentationuilib.views.spiral.state.SpiralLoadResult;
import com.elvalia.segmentationuilib.views.spiral.state.SpiralLoadResultEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import kotlin.Unit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import shared.features.purchase.PurchaseStatus;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SegmentationFragmentTest {

    /**
     * The colour that background item 4 puts outside the subject in these tests.
     */
    private static final int BLUE = 0xFF1E88E5;
    private ActivityController<FragmentActivity> controller;
    private SegmentationFragment fragment;
    /**
     * These lists collect each call of the fragment's result, exit and error listeners, in order.
     */
    private final List<SegmentationResult> results = new ArrayList<>();
    private final List<Boolean> exits = new ArrayList<>();
    private final List<Throwable> errors = new ArrayList<>();

    /** White with a red subject in the middle. */
    private static Bitmap photo() {
        // On a 40x30 photo the red subject covers x 10..30 and y 8..22, so (20, 15) is inside it
        // and the corners are outside.
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.WHITE);
        Paint red = new Paint();
        red.setColor(Color.RED);
        new Canvas(photo).drawRect(10, 8, 30, 22, red);
        return photo;
    }

    private LayoutSegmentationBinding start(Bitmap photo) {
        return start(photo, null);
    }

    private LayoutSegmentationBinding start(Bitmap photo, SegmentationDeepLinkData link) {
        // The activity is fully set up before the fragment is added, and commitNow makes the
        // fragment's view exist before segmented reads its binding.
        controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        fragment = SegmentationFragment.Companion.newInstance(
                new SegmentationTabConfig(Arrays.asList(SegmentationType.values())), link);
        // The bitmap and the listeners must be set before the commit; a null bitmap is reported
        // through the error listener once the fragment starts.
        fragment.setBitmap(photo);
        listen();
        controller.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return segmented();
    }

    private void listen() {
        fragment.setResultListener(r -> { results.add(r); return Unit.INSTANCE; });
        fragment.setExitListener(e -> { exits.add(e); return Unit.INSTANCE; });
        fragment.setErrorListener(e -> { errors.add(e); return Unit.INSTANCE; });
    }

    private LayoutSegmentationBinding segmented() {
        LayoutSegmentationBinding binding = DataBindingUtil.getBinding(fragment.requireView());
        // Segmentation finishes off the main thread; its end shows as a Success state in the
        // binding's loading area.
        waitFor(() -> binding.getLoadingAreaState() != null
                && binding.getLoadingAreaState().getState() instanceof SegmentationDataState.Success);
        // Without this wait, back() would run before the fragment handles keys and would report
        // false.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS); // the key listener comes 300 ms later
        return binding;
    }

    private static void waitFor(BooleanSupplier done) {
        // At most 200 rounds, each of 50 ms looper time and 20 ms real sleep, about 4 seconds of
        // real time; the loop does not fail on timeout, so the caller's own assertions show when a
        // wait ran out.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        // A final idle runs work that the last completed step posted to the main thread.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
    }

    /** Opens the background tab and taps its item. */
    private static void pickBackground(LayoutSegmentationBinding binding, int index) {
        pick(binding, SegmentationType.BACKGROUND, binding.segmentationTabContainer.getBackgroundSelectionView(), index);
    }

    private static void pick(LayoutSegmentationBinding binding, SegmentationType type, ViewGroup tab, int index) {
        // Tabs are found by their SegmentationType tag, and each tab's item list is its first
        // child.
        binding.segmentationTabContainer.findViewWithTag(type).performClick();
        RecyclerView list = (RecyclerView) tab.getChildAt(0);
        // Scrolling first makes the item's holder exist; the holder lookup returns null for a
        // position that is not laid out.
        list.scrollToPosition(index);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private static boolean back(LayoutSegmentationBinding binding) {
        // The returned flag says whether the fragment consumed the back key.
        return binding.getRoot().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private Bitmap accept(LayoutSegmentationBinding binding) {
        // The count is taken before the click, so the wait and the lookup refer only to the result
        // this click produces.
        int before = results.size();
        binding.acceptButton.performClick();
        waitFor(() -> results.size() > before);
        return results.get(before).getBitmap();
    }

    @Test public void acceptGivesPhotoSizedResultWithBackgroundOutsideMask() {
        LayoutSegmentationBinding binding = start(photo());
        pickBackground(binding, 4);
        Bitmap result = accept(binding);
        // The result keeps the photo's 40x30 size, while the subject's red stays and both corners
        // get the background colour.
        assertEquals(40, result.getWidth());
        assertEquals(30, result.getHeight());
        assertEquals(Color.RED, result.getPixel(20, 15));
        assertEquals(BLUE, result.getPixel(2, 2));
        assertEquals(BLUE, result.getPixel(35, 26));
    }

    @Test public void cancelAndBackWithAndWithoutChanges() {
        LayoutSegmentationBinding binding = start(photo());
        // Before any change, back is not consumed, and cancel reports false, meaning nothing was
        // changed.
        assertFalse(back(binding));
        binding.cancelButton.performClick();
        assertEquals(Arrays.asList(false), exits);

        exits.clear();
        binding = start(photo());
        // After a background is picked, the first back only leaves edit mode; the second back and
        // cancel each report true, so the exits list becomes [true, true].
        pickBackground(binding, 2);
        assertTrue(binding.segmentationTabContainer.isEditMode());
        assertTrue(back(binding)); // closes the edit mode first
        assertFalse(binding.segmentationTabContainer.isEditMode());
        assertTrue(exits.isEmpty());
        assertTrue(back(binding));
        binding.cancelButton.performClick();
        assertEquals(Arrays.asList(true, true), exits);
    }

    @Test public void savedStateSurvivesBundleAndRecreation() {
        LayoutSegmentationBinding binding = start(photo());
        pickBackground(binding, 4);
        File cache = controller.get().getCacheDir();
        // The picked background is processed off the main thread; the test waits until exactly one
        // .jpg file is in the cache directory.
        waitFor(() -> cache.list((d, n) -> n.endsWith(".jpg")).length == 1);
        // the view model's application keeps the mask (a static factory holds the first test's one)
        File maskDir = new ViewModelProvider(fragment).get(SegmentationViewModel.class).<Application>getApplication().getCacheDir();
        File[] masks = maskDir.listFiles((d, n) -> n.startsWith("mask_"));
        assertTrue(masks.length > 0);
        // Marking each mask file with a time of 1000 lets the test see afterwards whether it was
        // read back or written again.
        for (File mask : masks) assertTrue(mask.setLastModified(1000));
        controller.recreate();
        // Recreation builds a new fragment instance, so it is looked up again and given fresh
        // listeners before waiting for segmentation.
        fragment = (SegmentationFragment) controller.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        listen();
        binding = segmented();
        for (File mask : maskDir.listFiles((d, n) -> n.startsWith("mask_"))) {
            assertEquals(1000, mask.lastModified()); // read back, not made again
        }
        binding.cancelButton.performClick();
        assertEquals(Arrays.asList(true), exits); // the picked background counts after recreation
        // JPEG is lossy, so the subject is only checked not to be the background colour.
        Bitmap result = accept(binding);
        assertEquals(40, result.getWidth());
        assertEquals(BLUE, result.getPixel(2, 2));
        assertNotEquals(BLUE, result.getPixel(20, 15)); // the cached photo's subject
    }

    @Test public void nullBitmapReportsError() {
        LayoutSegmentationBinding binding = start(null);
        assertEquals("Given bitmap is null!!", errors.get(0).getMessage());
        // With no bitmap there is nothing to undo, so back is not consumed.
        assertFalse(back(binding));
    }

    @Test public void proItemStopsApplyUntilPaid() {
        LayoutSegmentationBinding binding = start(photo());
        // Item 7 is a pro background: accept only shows a toast while the user is not ad-free.
        pickBackground(binding, 7);
        binding.acceptButton.performClick();
        // A condition that is never true runs the full wait, giving a result every chance to
        // arrive before the test asserts that none did.
        waitFor(() -> false);
        assertTrue(results.isEmpty());
        assertEquals(fragment.getString(R.string.segmentation_pro_message), ShadowToast.getTextOfLatestToast());
        // The ad-free flag is static, so it is reset in finally to keep it from leaking into other
        // tests.
        try {
            PurchaseStatus.setAdFree(true);
            assertEquals(40, accept(binding).getWidth());
        } finally {
            PurchaseStatus.setAdFree(false);
        }
    }

    @Test public void pickedPictureShowsOutsideSubjectWithItsSaturation() {
        LayoutSegmentationBinding binding = start(photo());
        pickBackground(binding, 5); // the sun: an orange disc on light blue
        // Picking this background shows the tooltip, and the preview has light blue sky, the
        // orange disc above the subject, and the subject's red.
        assertEquals(View.VISIBLE, binding.tooltipView.getVisibility());
        Bitmap shown = binding.segmentationView.getResultBitmapObservable().blockingFirst().getData();
        assertEquals(0xFF90CAF9, shown.getPixel(0, 0));
        assertEquals(0xFFFF9800, shown.getPixel(20, 4));
        assertEquals(Color.RED, shown.getPixel(20, 15));

        BackgroundSelectionView tab = binding.segmentationTabContainer.getBackgroundSelectionView();
        ((SeekBar) ((ViewGroup) tab.getChildAt(1)).getChildAt(0)).setProgress(0);
        int grey = binding.segmentationView.getResultBitmapObservable().blockingFirst().getData().getPixel(0, 0);
        assertTrue(Color.red(grey) == Color.green(grey) && Color.green(grey) == Color.blue(grey));
        pickBackground(binding, 2);
        // Picking another background resets the reported saturation to that background's own 100,
        // so item 2 comes out plain white.
        assertEquals(100, tab.getCurrentBackgroundSaturation()); // a new background reports its own saturation
        assertEquals(Color.WHITE, accept(binding).getPixel(0, 0));
    }

    @Test public void blurSoftensBackgroundOnly() {
        // The deep link's last argument opens the fragment with blur applied, starting at level
        // 30.
        LayoutSegmentationBinding binding = start(photo(), new SegmentationDeepLinkData(null, null, null, true));
        assertEquals(30, binding.segmentationTabContainer.getBlurControllerView().getCurrentBlurLevel());
        Bitmap blurred = binding.segmentationView.getResultBitmapObservable().blockingFirst().getData();
        int beside = blurred.getPixel(9, 15);
        // x 9 is one pixel left of the subject's edge at 10: the blurred background there takes on
        // some red, while x 10 stays exact because the sharp subject is drawn over it.
        assertTrue(Color.green(beside) < 250 && Color.red(beside) > Color.green(beside)); // the subject's red bleeds out
        assertEquals(Color.RED, blurred.getPixel(10, 15));
        pickBackground(binding, 3);
        // Picking a background resets the blur level to 0, so the pixel beside the subject is
        // plain black in the result.
        assertEquals(0, binding.segmentationTabContainer.getBlurControllerView().getCurrentBlurLevel());
        assertEquals(Color.BLACK, accept(binding).getPixel(9, 15));
    }

    /** Taps the gallery item and answers the picker with a picture of one colour; returns the cropper shown. */
    private ImageCropFragment pickFromGallery(LayoutSegmentationBinding binding, int color) throws Exception {
        // Item 1 of the background list opens the system image picker instead of applying a
        // background.
        pickBackground(binding, 1);
        ShadowActivity shadow = shadowOf(controller.get());
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        Bitmap picture = Bitmap.createBitmap(60, 20, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        // The file is named after the colour in hex, so each call writes its own file.
        File file = new File(controller.get().getFilesDir(), Integer.toHexString(color) + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // The cropper lives in its own container; the lookup returns null once the cropper is
        // closed.
        return (ImageCropFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.croppy_container);
    }

    private static void tap(ImageCropFragment crop, String button) {
        // The cropper's buttons are in the second child of its root view and are found by their
        // text.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) crop.requireView()).getChildAt(1);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (button.contentEquals(((Button) buttons.getChildAt(i)).getText())) buttons.getChildAt(i).performClick();
        }
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    @Test public void galleryPictureGoesThroughCropperToBackground() throws Exception {
        LayoutSegmentationBinding binding = start(photo());
        tap(pickFromGallery(binding, Color.GREEN), "Cancel");
        // Cancel in the cropper removes it and applies nothing.
        assertNull(controller.get().getSupportFragmentManager().findFragmentById(R.id.croppy_container));

        pickFromGallery(binding, Color.GREEN);
        // The back key is spent on closing the cropper, and the fragment reports no exit.
        assertTrue(back(binding)); // the back key closes the cropper first
        assertNull(controller.get().getSupportFragmentManager().findFragmentById(R.id.croppy_container));
        assertTrue(exits.isEmpty());

        ImageCropFragment crop = pickFromGallery(binding, Color.YELLOW); // after Back, a fresh cropper
        // The cropper's image view is tagged with the cropper itself; its first pixel shows the
        // picked colour.
        ImageView shown = crop.requireView().findViewWithTag(crop);
        assertEquals(Color.YELLOW, ((BitmapDrawable) shown.getDrawable()).getBitmap().getPixel(0, 0));
        tap(crop, "Crop");
        assertNull(controller.get().getSupportFragmentManager().findFragmentById(R.id.croppy_container));
        Bitmap result = accept(binding);
        // After cropping, the picked picture becomes the background, while the subject keeps its
        // red.
        assertEquals(Color.YELLOW, result.getPixel(0, 0));
        assertEquals(Color.RED, result.getPixel(20, 15));
    }

    /**
     * The colour of shape 3's frame, expected where it is drawn unchanged.
     */
    private static final int PINK = 0xFFE91E63;

    /** Opens the spiral tab, taps the catalogue's shape (1 sun, 2 ring, 3 pink frame, 4 white frame, pro) and waits for its layers. */
    private void pickShape(LayoutSegmentationBinding binding, int index) {
        pick(binding, SegmentationType.SPIRAL, binding.segmentationTabContainer.getSpiralSelectionView(), index);
        ImageSpiralViewModel model = new ViewModelProvider(fragment).get(ImageSpiralViewModel.class);
        // Shape layers load asynchronously; the wait ends once the view model reports a loaded
        // shape whose id equals the tapped index, which relies on the catalogue position matching
        // the shape id.
        waitFor(() -> {
            SpiralLoadResultEvent event = model.getSpiralItemLoadResultLiveData().getValue();
            SpiralLoadResult loaded = event == null ? null : event.getData().getLoadResult();
            return loaded != null && loaded.getShape().getShapeId() == index;
        });
    }

    private static Bitmap shown(LayoutSegmentationBinding binding) {
        return binding.segmentationView.getResultBitmapObservable().blockingFirst().getData();
    }

    /** The subject at (100, 80)-(300, 220); a frame shape fits in (50, 0)-(350, 300). */
    private LayoutSegmentationBinding startLarge() {
        // Scaling 10 times without filtering keeps hard edges: 40x30 becomes 400x300 and the
        // subject becomes (100, 80)-(300, 220).
        return start(Bitmap.createScaledBitmap(photo(), 400, 300, false));
    }

    private static SeekBar slider(View tab, int index) {
        return (SeekBar) ((ViewGroup) tab).getChildAt(index);
    }

    @Test public void pickedShapeDrawsBehindAndInFrontOfSubject() {
        LayoutSegmentationBinding binding = startLarge();
        // (200, 60) is above the subject's top at 80, so it stays white until a shape is drawn
        // there.
        assertEquals(Color.WHITE, shown(binding).getPixel(200, 60));
        pickShape(binding, 4);
        // Shape 4 is a pro item and marks the action state; choosing shape 3 clears the mark.
        assertTrue(binding.getActionState().isProSelected());
        pickShape(binding, 3);
        assertFalse(binding.getActionState().isProSelected());
        Bitmap result = accept(binding);
        assertEquals(PINK, result.getPixel(200, 60)); // the frame's top, outside the subject
        // The frame's upper part lies behind the subject, so inside the subject it stays red,
        // while its lower half is drawn over the subject in pink.
        assertEquals(Color.RED, result.getPixel(110, 100)); // the frame's upper left edge, behind the subject
        assertEquals(PINK, result.getPixel(110, 200)); // its lower half again, in front
    }

    @Test public void hueTintsColourEditableShapeAndSaturationGreys() {
        LayoutSegmentationBinding binding = startLarge();
        pickShape(binding, 3);
        View tab = ((ViewGroup) binding.segmentationTabContainer.getSpiralSelectionView()).getChildAt(1);
        // Slider 0 of the spiral tab shifts the hue: 120 turns the pink frame pure green at (200,
        // 60).
        slider(tab, 0).setProgress(120);
        assertEquals(0xFF00FF00, shown(binding).getPixel(200, 60));
        // Slider 1 sets saturation: 0 greys the frame, and it is set back to 100 before moving on.
        slider(tab, 1).setProgress(0);
        int grey = shown(binding).getPixel(200, 60);
        assertTrue(Color.red(grey) == Color.green(grey) && Color.green(grey) == Color.blue(grey));
        slider(tab, 1).setProgress(100);
        pickShape(binding, 4);
        // Shape 4 is not colour-editable: its hue slider is hidden and the frame stays white.
        assertEquals(View.GONE, slider(tab, 0).getVisibility());
        assertEquals(Color.WHITE, shown(binding).getPixel(200, 60)); // not colour-editable: keeps its colour
        // The hue is reset while shape 4 is shown, so shape 3 then appears with hue 0, in its own
        // pink.
        slider(tab, 0).setProgress(0);
        pickShape(binding, 3);
        assertEquals(PINK, shown(binding).getPixel(200, 60)); // hue 0: its own colour
    }

    @Test public void motionAddsFadingCopiesAndShowsTooltip() {
        LayoutSegmentationBinding binding = startLarge();
        // Opening the motion tab shows its tooltip, but the effect is not applied until a slider
        // moves.
        binding.segmentationTabContainer.findViewWithTag(SegmentationType.MOTION).performClick();
        assertEquals(fragment.getString(R.string.segmentation_tooltip_motion), binding.tooltipView.getText().toString());
        assertFalse(binding.segmentationTabContainer.isFishEyeAppliedToBitmap());
        // Any non-zero progress on slider 0 turns the effect on.
        slider(binding.segmentationTabContainer.getMotionControllerView(), 0).setProgress(1);
        assertTrue(binding.segmentationTabContainer.isFishEyeAppliedToBitmap());
        int copy = accept(binding).getPixel(305, 150);
        // x 305 is just right of the subject's edge at 300: a fading copy of the red subject
        // leaves full red with part of the white's green.
        assertTrue(Color.red(copy) == 255 && Color.green(copy) > 150 && Color.green(copy) < 255);
        // Setting slider 1 to 0 turns the effect off, and the same pixel is white again.
        slider(binding.segmentationTabContainer.getMotionControllerView(), 1).setProgress(0);
        assertFalse(binding.segmentationTabContainer.isFishEyeAppliedToBitmap());
        assertEquals(Color.WHITE, shown(binding).getPixel(305, 150));
    }
}
