package com.elvalia.instasquare;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;
import androidx.fragment.app.FragmentActivity;
import com.elvalia.imagespirallib.ImageSpiralFragment;
import java.io.File;
import java.io.FileOutputStream;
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
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {

  @Test public void run() throws Exception {
    String name = System.getProperty("app.activity", SelectImageActivity.class.getName());
    String fragment = System.getProperty("app.fragment");
    if ("spiral".equals(fragment)) name = FragmentActivity.class.getName();
    Intent intent = new Intent();
    String image = System.getProperty("app.image");
    if (image != null && !image.isEmpty()) intent.putExtra("selectedImagePath", new File(image).getAbsolutePath());
    @SuppressWarnings("unchecked")
    Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
    Activity activity = Robolectric.buildActivity(type, intent).setup().get();
    if ("spiral".equals(fragment)) { // the spiral editor's host: create, give the photo, add
      ImageSpiralFragment spiral = ImageSpiralFragment.Factory.create();
      spiral.setBitmap(image == null ? null : BitmapFactory.decodeFile(image));
      ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction().add(android.R.id.content, spiral).commitNow();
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
}
