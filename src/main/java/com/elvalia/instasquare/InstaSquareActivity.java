/*
 * Loads the photo path passed in the intent, then shows the photo on a white square canvas. If
 * loading fails, the screen shows a message and closes.
 */
package com.elvalia.instasquare;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import com.elvalia.splashactivity.PhotoLibSplashActivity;
import shared.features.bitmap.BitmapLoader;

/** Shows the picked photo centred on a square canvas. */
public class InstaSquareActivity extends AppCompatActivity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The size limit is the intent's MAX_SIZE, or PhotoLibSplashActivity.MAX_SIZE when the
        // extra is absent.
        Bitmap photo = BitmapLoader.load(getIntent().getStringExtra("selectedImagePath"),
                getIntent().getIntExtra("MAX_SIZE", PhotoLibSplashActivity.MAX_SIZE));
        // finish and return come before setContentView, so a failed load never inflates the
        // layout.
        if (photo == null) {
            Toast.makeText(this, R.string.photo_load_error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        setContentView(R.layout.activity_insta_square);
        ((ImageView) findViewById(R.id.square_image)).setImageBitmap(square(photo));
    }

    /** The photo centred on a white square whose side is the photo's long side. */
    static Bitmap square(Bitmap photo) {
        // A 300x200 photo gives a 300x300 square, with the photo drawn at (0, 50) and white bands
        // 50 px high above and below it.
        int side = Math.max(photo.getWidth(), photo.getHeight());
        Bitmap square = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(square);
        canvas.drawColor(Color.WHITE);
        // Dividing by 2f keeps half-pixel offsets. A 301x200 photo is drawn at y = 50.5.
        canvas.drawBitmap(photo, (side - photo.getWidth()) / 2f, (side - photo.getHeight()) / 2f, null);
        return square;
    }
}
