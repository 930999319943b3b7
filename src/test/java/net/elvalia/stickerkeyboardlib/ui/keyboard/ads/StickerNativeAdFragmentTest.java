/*
 * Robolectric tests of StickerNativeAdFragment's ad container. Each test hosts a fragment in a
 * freshly set-up activity and counts the views in R.id.native_ad_container. One test expects a
 * single shown ad that, once clicked, is replaced by a different shown view. The other expects the
 * container to stay empty when a bare StickerNativeAdFragment is added.
 */
package net.elvalia.stickerkeyboardlib.ui.keyboard.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import com.elvalia.instasquare.AppRunner;
import net.app.stickerkeyboardlib.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StickerNativeAdFragmentTest {

    /** Adds the fragment to a started activity and gives back the ad container. */
    private static ViewGroup container(Fragment fragment) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        // commitNow attaches the fragment at once, but work it posts to the main thread waits in
        // the paused looper; idling runs that work before the container is read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.native_ad_container);
    }

    @Test public void insideAParentTheAdShowsAndItsListenerLoadsANewOne() {
        ViewGroup container = container(new AppRunner.NativeAdParent());
        View ad = container.getChildAt(0);
        assertEquals(1, container.getChildCount());
        assertTrue(ad.isShown());
        ad.performClick();
        assertEquals(1, container.getChildCount());
        // assertNotSame compares identity, so this passes only if the click put a new view in the
        // container, not if the old one stayed.
        assertNotSame(ad, container.getChildAt(0));
        assertTrue(container.getChildAt(0).isShown());
    }

    @Test public void withoutAParentNothingLoads() {
        assertEquals(0, container(new StickerNativeAdFragment()).getChildCount());
    }
}
