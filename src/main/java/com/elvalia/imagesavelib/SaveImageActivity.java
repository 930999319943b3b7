/*
 * onCreate reads the extras once and builds the screen in code: the preview, the folder line,
 * Share, and a Like button when a link is given. Share wraps the file in a content uri from
 * FileProvider under the authority package name plus ".sketchfiles". It lends read access to the
 * app chosen in the chooser.
 */
package com.elvalia.imagesavelib;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.elvalia.sketchlib.R;

import java.io.File;

import shared.features.bitmap.BitmapLoader;

/**
 * The share screen opened with a saved picture (extras imagePath, folder, twitter_message, urlFacebookLike,
 * proVersionUrl): shows the picture and where it was saved, and offers to share it with the message.
 */
public class SaveImageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // The same path feeds the preview and, through the click lambda, the share.
        String path = intent.getStringExtra("imagePath");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        ImageView image = new ImageView(this);
        // 1200 is the size limit given to BitmapLoader, as BitmapDecoder does with its maxSize.
        image.setImageBitmap(BitmapLoader.load(path, 1200));
        // -1 is MATCH_PARENT; zero height with weight 1 lets the picture take what the text and
        // buttons leave.
        root.addView(image, new LinearLayout.LayoutParams(-1, 0, 1f));
        TextView folder = new TextView(this);
        folder.setText(getString(R.string.saved_to_gallery) + ": " + intent.getStringExtra("folder"));
        root.addView(folder);
        Button share = new Button(this);
        share.setText(R.string.sketch_share);
        share.setOnClickListener(v -> share(path, intent.getStringExtra("twitter_message")));
        root.addView(share);
        String likeUrl = intent.getStringExtra("urlFacebookLike");
        // The Like button is added only for a non-empty link.
        if (likeUrl != null && !likeUrl.isEmpty()) {
            Button like = new Button(this);
            like.setText(R.string.sketch_like);
            like.setOnClickListener(v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(likeUrl))));
            root.addView(like);
        }
        setContentView(root);
    }

    private void share(String path, String message) {
        // FileProvider throws IllegalArgumentException for a file outside the paths its provider
        // declares.
        Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".sketchfiles", new File(path));
        // The read grant lets the receiving app open the content uri without a storage permission.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg")
                .putExtra(Intent.EXTRA_STREAM, uri).putExtra(Intent.EXTRA_TEXT, message)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(send, getString(R.string.sketch_share)));
    }
}
