package shared.features.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.elvalia.sketchlib.R;

/**
 * Stand-in for the ads module's exit dialog for users who are not ad-free: a placeholder native ad
 * with Save and Leave.
 */
public final class NativeExitHelper {

    public interface Listener {
        void onSaveClicked();
    }

    private final Activity activity;
    private final Listener listener;
    private AlertDialog dialog;

    public NativeExitHelper(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void show() {
        if (dialog == null) {
            TextView ad = new TextView(activity);
            ad.setText(R.string.sketch_ad);
            ad.setGravity(Gravity.CENTER);
            ad.setBackgroundColor(Color.rgb(255, 200, 0));
            ad.setMinimumHeight(400);
            dialog = new AlertDialog.Builder(activity)
                    .setMessage(R.string.square_lib_save_message)
                    .setView(ad)
                    .setPositiveButton(R.string.sketch_save, (d, which) -> listener.onSaveClicked())
                    .setNegativeButton(R.string.square_lib_save_no, (d, which) -> activity.finish())
                    .create();
        }
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null) dialog.dismiss();
    }
}
