/*
 * Starts the system content picker for an image and copies the picked content into a fixed file in
 * the app's cache. It then opens the subclass's next activity with that file's absolute path and
 * the size limit as extras. Reading is done through the content resolver, so any provider URI
 * works. If the copy fails, a toast is shown and the splash stays open.
 */
package com.elvalia.splashactivity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import com.elvalia.instasquare.R;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Splash that lets the user pick a photo and opens {@link #getNextActivityClass()} with it, under the
 * extras "selectedImagePath" (a copy of the picked photo in the cache) and "MAX_SIZE".
 */
public abstract class PhotoLibSplashActivity extends AppCompatActivity {

    public static final int REQUEST_PICK_IMAGE = 1;
    /**
     * Passed on as the "MAX_SIZE" extra; this activity applies no limit of its own to the copy.
     */
    public static final int MAX_SIZE = 1200;

    /** Activity that is opened for the selected image. */
    public abstract Class<?> getNextActivityClass();

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        Button pick = findViewById(R.id.pick_photo_button);
        pick.setOnClickListener(v -> startActivityForResult(
                new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICK_IMAGE));
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other requests, a cancelled pick, or a result without a URI are ignored
        // without any message.
        if (requestCode != REQUEST_PICK_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        // The name is fixed, so each pick overwrites the previous copy and the next activity only
        // ever sees the latest one.
        File file = new File(getCacheDir(), "selected_image");
        try {
            copy(data.getData(), file);
        } catch (IOException e) {
            Toast.makeText(this, R.string.photo_load_error, Toast.LENGTH_SHORT).show();
            return;
        }
        startActivity(new Intent(this, getNextActivityClass())
                .putExtra("selectedImagePath", file.getAbsolutePath())
                .putExtra("MAX_SIZE", MAX_SIZE));
    }

    private void copy(Uri uri, File target) throws IOException {
        try (InputStream in = getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(target)) {
            // openInputStream can return null; the output file is already opened and truncated by
            // then, and the thrown IOException leads to the toast.
            if (in == null) throw new IOException("no content at " + uri);
            byte[] buffer = new byte[8192];
            // The loop copies in 8 KiB chunks until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
    }
}
