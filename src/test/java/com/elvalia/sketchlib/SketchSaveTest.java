/*
 * Robolectric tests of SketchActivity's save, back-press, interstitial and downloaded-background
 * flows, reusing the SketchActivityTest helpers and the server that sketched() starts. A save is
 * checked through the intent the activity starts for result with request code 44, and through the
 * file that intent names. A save that cannot be written must show R.string.error and start
 * nothing. PurchaseStatus.setAdFree sets shared state that later tests also read, so it is reset
 * after each test.
 */
package com.elvalia.sketchlib;

import static com.elvalia.sketchlib.SketchActivityTest.PHOTO;
import static com.elvalia.sketchlib.SketchActivityTest.pick;
import static com.elvalia.sketchlib.SketchActivityTest.sketched;
import static com.elvalia.sketchlib.SketchActivityTest.start;
import static com.elvalia.sketchlib.SketchServers.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import com.editor.sketch.R;
import com.elvalia.imagesavelib.SaveImageActivity;
import com.elvalia.sketchlib.activity.SketchActivity;
import java.io.File;
import java.util.ArrayList;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.squareup.picasso.PicassoProvider;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import shared.features.purchase.PurchaseStatus;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SketchSaveTest {

    @After
    public void unpaid() {
        // The ad-free flag persists across tests, so without this reset a test that enables it
        // would suppress the interstitial and the exit dialog in later tests.
        PurchaseStatus.setAdFree(false);
    }

    @Test
    public void saveWritesTheJpegAndOpensTheShareScreen() throws Exception {
        SketchActivity activity = sketched();
        activity.findViewById(R.id.saveImage).performClick();
        ShadowActivity shadow = shadowOf(activity);
        // Saving finishes off the main thread, so this polls until a started-for-result intent is
        // recorded.
        waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        // 44 is also the request code that onActivityResult is fed in the interstitial test.
        assertEquals(44, started.requestCode);
        assertEquals(SaveImageActivity.class.getName(), started.intent.getComponent().getClassName());
        String path = started.intent.getStringExtra("imagePath");
        assertTrue(path.contains(activity.getString(R.string.directory)));
        // The share message is the hashtag string followed by a single trailing space.
        assertEquals(activity.getString(R.string.hashtag_twitter) + " ", started.intent.getStringExtra("twitter_message"));
        // Decoding the file shows that it is a readable image and keeps the photo's 200-pixel
        // width.
        assertEquals(200, BitmapFactory.decodeFile(path).getWidth());
    }

    @Test
    public void aSaveThatCannotBeWrittenIsNotShownAsSaved() throws Exception {
        SketchActivity activity = start(SketchActivityTest.photo(false).getPath());
        // a file where the folder should be
        File folder = new File(Environment.getExternalStorageDirectory() + activity.getString(R.string.directory));
        folder.getParentFile().mkdirs();
        // createNewFile returns false if the file already exists, so this asserts that the blocker
        // was created by this run.
        assertTrue(folder.createNewFile());
        activity.findViewById(R.id.saveImage).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(activity.getString(R.string.error), ShadowToast.getTextOfLatestToast());
        // A null here means no share screen was started after the failed save.
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());
        // Removes the blocker so later saves in the same run can create the folder.
        folder.delete();
    }

    @Test
    public void leavingTheScreenStopsItsStyleRequests() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SketchActivity.class)
                .putExtra("selectedImagePath", SketchActivityTest.photo(false).getPath());
        ActivityController<SketchActivity> controller = Robolectric.buildActivity(SketchActivity.class, intent).setup();
        // Starts a style request, so destroy() below has outstanding work to dispose.
        controller.get().onItemClick(1);
        controller.destroy();
        assertTrue(controller.get().disposables.isDisposed());
    }

    static Dialog showing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns null both when no dialog was ever shown and when the latest one has been
        // dismissed.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    @Test
    public void backClosesThePanelThenOffersSavingByPurchase() throws Exception {
        SketchActivity activity = start(SketchActivityTest.photo(false).getPath());
        View panel = activity.findViewById(R.id.detail_container_standalone_sketch);
        panel.setVisibility(View.VISIBLE);
        activity.onBackPressed();
        // The first back press only hides the open detail panel and shows no dialog.
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(null, showing());

        activity.onBackPressed();
        Dialog exit = showing();
        assertTrue(exit instanceof androidx.appcompat.app.AlertDialog);
        ((androidx.appcompat.app.AlertDialog) exit).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());

        PurchaseStatus.setAdFree(true);
        SketchActivity paid = start(SketchActivityTest.photo(false).getPath());
        paid.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // For an ad-free user, the back press instead shows an android.app.AlertDialog with the
        // save message, and its neutral button finishes the activity.
        assertEquals(paid.getString(R.string.square_lib_save_message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(paid.isFinishing());
    }

    @Test
    public void returningFromTheShareScreenShowsTheInterstitialUnlessAdFree() throws Exception {
        SketchActivity activity = start(SketchActivityTest.photo(false).getPath());
        activity.onActivityResult(44, Activity.RESULT_OK, new Intent());
        Dialog ad = showing();
        ArrayList<View> found = new ArrayList<>();
        // The interstitial is recognised by exactly one view in its window whose text matches
        // "Ad".
        ad.getWindow().getDecorView().findViewsWithText(found, "Ad", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        ad.dismiss();
        PurchaseStatus.setAdFree(true);
        activity.onActivityResult(44, Activity.RESULT_OK, new Intent());
        // Being the same dialog as before shows that no new interstitial was shown for an ad-free
        // user.
        assertSame(ad, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aDownloadedStyleBecomesTheBackgroundUntilTheModeIsLeft() throws Exception {
        Robolectric.buildContentProvider(PicassoProvider.class).create(); // as Android does at the start, Robolectric not
        SketchActivity activity = sketched();
        pick(activity, R.id.fl_item_single_background_standalone_sketch);
        RecyclerView list = activity.findViewById(R.id.colorRecyclerView_standalone_sketch);
        // The style list fills in asynchronously, so this waits until item 1 has a view holder
        // before clicking it.
        waitFor(() -> list.findViewHolderForAdapterPosition(1) != null);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        File style = new File(activity.getCacheDir(), "sketch_styles/dusk.png");
        // Waits until the chosen style is cached under sketch_styles and the saved bitmap's
        // bottom-right pixel has changed from the photo colour.
        waitFor(() -> style.exists() && activity.getSketchView().getSavedBitmap().getPixel(199, 149) != PHOTO);
        int background = BitmapFactory.decodeFile(style.getPath()).getPixel(0, 0);
        // The saved bitmap's corner must take the downloaded style's top-left pixel.
        assertEquals(background, activity.getSketchView().getSavedBitmap().getPixel(199, 149));
        assertTrue(background != PHOTO);

        pick(activity, R.id.fl_item_single_standalone_sketch);
        // Going back to plain single mode restores the photo at that corner at once, without any
        // wait.
        assertEquals(PHOTO, activity.getSketchView().getSavedBitmap().getPixel(199, 149));
        assertFalse(activity.isFinishing());
    }
}
