/*
 * Exercises the launcher flow: the pick screen asks for an image, the picked file is handed on as
 * a path under the cache directory, and the square screen shows the photo padded to a square.
 * Robolectric's shadow activity records each started intent and feeds back a picker result, so no
 * real picker runs. Two more cases cover a cancelled pick and a path that cannot be read.
 */
package com.elvalia.instasquare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherTest {

    @Test public void pickedPhotoOpensSquareScreen() throws Exception {
        Activity splash = Robolectric.buildActivity(SelectImageActivity.class).setup().get();
        splash.findViewById(R.id.pick_photo_button).performClick();
        ShadowActivity shadow = shadowOf(splash);
        Intent pick = shadow.getNextStartedActivity();
        // The button must start a generic content picker limited to images.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        // A 40x20 red photo is written to a file whose URI stands for the picker's answer.
        Bitmap photo = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        File file = new File(splash.getFilesDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Intent next = shadow.getNextStartedActivity();
        assertEquals(InstaSquareActivity.class.getName(), next.getComponent().getClassName());
        String path = next.getStringExtra("selectedImagePath");
        // The next screen is not given the picked URI itself but a path under the app's cache
        // directory.
        assertTrue(path.startsWith(splash.getCacheDir().getPath()));

        // The square screen is started with the very intent the pick screen produced, so it reads
        // the same extra.
        Activity square = Robolectric.buildActivity(InstaSquareActivity.class, next).setup().get();
        Bitmap shown = ((BitmapDrawable) ((ImageView) square.findViewById(R.id.square_image)).getDrawable()).getBitmap();
        // The 40x20 photo becomes 40x40: the longer side sets the square's size.
        assertEquals(40, shown.getWidth());
        assertEquals(40, shown.getHeight());
        assertEquals(Color.RED, shown.getPixel(20, 20));
        // (20, 20) is in the photo band, which runs from y 10 to 30, while (20, 2) is above it in
        // the white padding.
        assertEquals(Color.WHITE, shown.getPixel(20, 2));
    }

    @Test public void cancelledPickOpensNothing() {
        Activity splash = Robolectric.buildActivity(SelectImageActivity.class).setup().get();
        splash.findViewById(R.id.pick_photo_button).performClick();
        ShadowActivity shadow = shadowOf(splash);
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        // A cancelled result must start no further activity.
        assertNull(shadow.getNextStartedActivity());
    }

    @Test public void unreadablePhotoFinishes() {
        Intent intent = new Intent().putExtra("selectedImagePath", "/no/such/photo.jpg");
        Activity square = Robolectric.buildActivity(InstaSquareActivity.class, intent).setup().get();
        // A path that cannot be decoded makes the square screen finish at once and show a toast,
        // instead of showing an empty image.
        assertTrue(square.isFinishing());
        assertNotNull(org.robolectric.shadows.ShadowToast.getLatestToast());
    }
}
