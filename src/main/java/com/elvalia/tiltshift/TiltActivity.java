/*
 * Builds a fullscreen, title-less screen that hosts one TiltFragment. On first creation it decodes
 * two bitmaps from the same drawable, hands them to a new fragment and adds it to the container
 * under a tag. When the fragment manager already holds a fragment with that tag, the activity
 * reuses and shows it instead.
 */
package com.elvalia.tiltshift;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class TiltActivity extends FragmentActivity {

    public TiltFragment tiltFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        final Bitmap srcBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);
        final Bitmap targetBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);

        setContentView(R.layout.activity_tilt);
        final FragmentManager fragmentManager = getSupportFragmentManager();
        // Reuse the fragment if it survived a configuration change
        tiltFragment = (TiltFragment) fragmentManager.findFragmentByTag("my_tilt_fragment");
        if (tiltFragment == null) {
            tiltFragment = new TiltFragment();
            // Only a freshly created fragment receives these bitmaps.
            tiltFragment.setBitmaps(srcBitmap, targetBitmap);
            final FragmentTransaction transaction = fragmentManager.beginTransaction();
            // This tag must match the lookup tag above, or recreation would miss the existing
            // fragment and add a second one.
            transaction.add(R.id.tilt_fragment_container, tiltFragment, "my_tilt_fragment");
            transaction.commit();
        } else {
            this.getSupportFragmentManager().beginTransaction().show(tiltFragment).commit();
        }
    }
}
