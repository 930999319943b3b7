package com.elvalia.instasquare;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import com.elvalia.imagespirallib.ImageSpiralFragment;
import com.elvalia.segmentationuilib.SegmentationFragment;
import com.elvalia.segmentationuilib.SegmentationTabConfig;
import com.elvalia.segmentationuilib.SegmentationType;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import net.elvalia.stickerkeyboardlib.ui.keyboard.ads.StickerNativeAdFragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: Robolectric is the app's host here. Launches an activity by class name (app.activity, default the
 * launcher) with an optional image path (app.image, given as "selectedImagePath"), runs the main looper for a few
 * seconds and writes a PNG of the window to target/app-NAME.png. Run by the README's start command only.
 * app.fragment=spiral, segmentation or nativead starts that fragment screen in a plain host activity, as its host
 * does (the ad fragment as the child of a plain parent fragment).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {

    @Test public void run() throws Exception {
        String fragment = System.getProperty("app.fragment");
        String name = fragment != null ? AppCompatActivity.class.getName()
                : System.getProperty("app.activity", SelectImageActivity.class.getName());
        Intent intent = new Intent();
        String image = System.getProperty("app.image");
        if (image != null && !image.isEmpty()) intent.putExtra("selectedImagePath", new File(image).getAbsolutePath());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        if (fragment != null) { // a fragment screen's host: create it, give it the photo, add it
            ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, createFragment(fragment, image)).commitNow();
        }
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target", "app-" + (fragment != null ? fragment : type.getSimpleName()) + ".png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("AppRunner: " + name + (activity.isFinishing() ? " finished" : " shown") + ", wrote " + out);
    }

    private static Fragment createFragment(String fragment, String image) {
        Bitmap photo = image == null ? null : BitmapFactory.decodeFile(image);
        switch (fragment) {
            case "spiral":
                ImageSpiralFragment spiral = ImageSpiralFragment.Factory.create();
                spiral.setBitmap(photo);
                return spiral;
            case "segmentation":
                SegmentationFragment segmentation = SegmentationFragment.Companion.newInstance(
                        new SegmentationTabConfig(Arrays.asList(SegmentationType.values())), null);
                segmentation.setBitmap(photo);
                return segmentation;
            case "nativead":
                return new NativeAdParent();
            default:
                throw new IllegalArgumentException("unknown app.fragment: " + fragment);
        }
    }

    /** A plain parent fragment (the sticker keyboard's place) holding the native ad fragment as its child. */
    public static class NativeAdParent extends Fragment {
        @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
            FrameLayout layout = new FrameLayout(inflater.getContext());
            layout.setId(View.generateViewId());
            return layout;
        }

        @Override public void onViewCreated(View view, Bundle state) {
            if (state == null) getChildFragmentManager().beginTransaction().add(view.getId(), new StickerNativeAdFragment()).commit();
        }
    }
}
