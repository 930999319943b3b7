/*
 * Hosts the sketch editor. onCreate loads the bitmap named in the intent extras into the view and
 * connects the layout, view and listeners. Picking a style in the layout calls onItemClick, which
 * requests that sketch off the main thread and passes each download state back to the layout; once
 * the layout reports a ready sketch, the view is bound to it. Saving, whether from the save
 * button, the exit ad helper or the exit dialog, runs SaveImageTask. That task writes a JPEG in
 * the background, then logs analytics, scans the file and opens the share screen with request code
 * 44, whose return onActivityResult handles. onDestroy releases the service and cancels pending
 * style requests.
 */
package com.elvalia.sketchlib.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;
import com.editor.download.model.DownloadState;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.elvalia.adlib.AdInterstitial;
import com.elvalia.imagesavelib.SaveImageActivity;
import com.elvalia.sketchlib.R;
import com.elvalia.sketchlib.customView.SketchMode;
import com.elvalia.sketchlib.customView.SketchView;
import com.elvalia.sketchlib.customView.StandaloneSketchLayout;

import shared.crash.reporting.CrashReporter;
import shared.features.ads.NativeExitHelper;
import shared.features.bitmap.BitmapLoader;
import shared.features.purchase.PurchaseStatus;
import shared.features.sketch.api.SketchConfig;
import shared.features.sketch.api.SketchRequest;
import shared.features.sketch.api.SketchService;
import shared.features.sketch.api.SketchServiceFactory;
import shared.features.sketchui.styles.data.SketchStyleItems;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

public final class SketchActivity extends AppCompatActivity implements StandaloneSketchLayout.ItemClickListener {

    /**
     * Created in onCreate and destroyed in onDestroy unless it already reports itself destroyed;
     * while it is null, onItemClick makes no request.
     */
    public SketchService sketchService;
    public StandaloneSketchLayout sketchLayout;
    public SketchView sketchView;
    public NativeExitHelper exitMainHelper;
    /**
     * Holds each style request subscription so that onDestroy can cancel all of them at once.
     */
    public CompositeDisposable disposables;
    /**
     * Holds the most recent exit dialog; handleExit builds a new one on each call and replaces
     * this reference.
     */
    public AlertDialog saveImageAlert;

    // Requests the sketch for the selected style and passes the response to the layout.
    @Override
    public void onItemClick(int index) {
        // The index selects from SketchStyleItems.getItems(); an index outside that array throws
        // here, before any request is made.
        SketchRequest sketchRequest = new SketchRequest(SketchStyleItems.getItems()[index]);
        SketchService service = this.sketchService;
        if (service != null) {
            if (this.disposables != null) {
                // The request runs on the IO scheduler, and each emitted DownloadState arrives on
                // the main thread, where the layout may be touched. Adding the subscription to
                // disposables lets onDestroy cancel it.
                this.disposables.add(service.requestSketch(sketchRequest).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<DownloadState>() {
                    @Override
                    public final void accept(DownloadState response) {
                        StandaloneSketchLayout layout = SketchActivity.this.getSketchLayout();
                        if (layout != null) {
                            // The same index goes along with every state, so each update is tied
                            // to the style that was clicked.
                            layout.onDownloadStateChanged(index, response);
                        }
                    }
                }));
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // SaveImageTask uses 44 as its request code when it opens SaveImageActivity, so the
        // interstitial follows a return from that screen, and only for users who are not ad-free.
        if (requestCode == 44 && !PurchaseStatus.isAdFree(this)) {
            AdInterstitial.show(this);
        }
    }

    @Override
    public void onBackPressed() {
        // If the layout was never set, back goes straight to handleExit.
        StandaloneSketchLayout layout = this.sketchLayout;
        if (layout != null) {
            LinearLayout detailContainer = layout.findViewById(R.id.detail_container_standalone_sketch);
            // An open detail panel is closed first, and back does not leave the screen in that
            // case.
            if (detailContainer != null && detailContainer.getVisibility() == View.VISIBLE) {
                // The slide-out animation below still runs on the now hidden panel.
                detailContainer.setVisibility(View.GONE);
                detailContainer.startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_right));
                return;
            }
        }
        // super.onBackPressed is never called, so back never finishes the activity directly.
        // handleExit shows either the exit ad helper or the save dialog.
        handleExit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The feature must be requested before setContentView, or the window rejects it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_sketch);
        // The service is built from the base context and the default config. It has to exist
        // before any style click, and onItemClick checks for that.
        SketchConfig config = SketchConfig.Companion.create();
        this.sketchService = SketchServiceFactory.createService(getBaseContext(), config);
        this.disposables = new CompositeDisposable();
        this.sketchView = findViewById(R.id.sketchView);
        // The screen size in pixels, read here, is passed to the layout below as its width and
        // height.
        Display defaultDisplay = getWindowManager().getDefaultDisplay();
        Point point = new Point();
        defaultDisplay.getSize(point);
        Bundle extras = getIntent().getExtras();
        Bitmap bitmap = null;
        if (extras != null) {
            String imagePath = extras.getString("selectedImagePath");
            // MAX_SIZE falls back to 1200 when the extra is missing and is passed to
            // BitmapLoader.load together with the path.
            int maxSize = extras.getInt("MAX_SIZE", 1200);
            bitmap = BitmapLoader.load(imagePath, maxSize);
            // A null or zero-sized bitmap is reported with its path and size, the user sees an
            // error toast, and the activity finishes. The return skips the rest of onCreate, so no
            // listeners or exit helper are set up.
            if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
                CrashReporter.report(new Throwable("selectedImagePath: " + imagePath + " maxSize: " + maxSize));
                Toast.makeText(this, R.string.crop_image_load_error_message, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            // With no extras, bitmap stays null and the layout below receives null.
            this.sketchView.setImageBitmap(bitmap);
        }
        // Save reads the view's current output bitmap at the moment of the click, not the bitmap
        // loaded above.
        findViewById(R.id.saveImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                new SaveImageTask(SketchActivity.this, SketchActivity.this.getSketchView().getSavedBitmap()).execute();
            }
        });
        findViewById(R.id.standalone_back_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                handleExit();
            }
        });
        // The layout gets the same bitmap as the view, the screen width and height, 20.0f as its
        // third view parameter, and this activity as its style click listener.
        this.sketchLayout = findViewById(R.id.square_sketch_layout);
        StandaloneSketchLayout layout = this.sketchLayout;
        layout.setBitmap(bitmap);
        layout.setServerUrl("render.service.example");
        layout.setViewParams(point.x, point.y, 20.0f);
        layout.setItemClickListener(this);
        // A failure shows the message in a long snackbar on the root view. A ready sketch binds
        // the current layout into the view.
        layout.setOnSketchResponseListener(new StandaloneSketchLayout.SketchResponseListener() {
            @Override
            public void onSketchFailed(String message) {
                // The no-op action only gives the user an OK button that dismisses it.
                Snackbar snackbar = Snackbar.make(SketchActivity.this.findViewById(R.id.rl_root), message, Snackbar.LENGTH_LONG);
                snackbar.setAction(SketchActivity.this.getString(R.string.ok), NoOpViewClickListener.instance);
                snackbar.show();
            }

            @Override
            public void onSketchReady(Boolean shouldRefresh) {
                // The boxed Boolean is unboxed on this call, so the layout must never report null
                // here.
                handleResult(shouldRefresh);
            }

            public void handleResult(boolean shouldRefresh) {
                StandaloneSketchLayout currentLayout = SketchActivity.this.getSketchLayout();
                if (currentLayout != null) {
                    // shouldRefresh is passed through unchanged, together with the layout as it is
                    // at that moment.
                    SketchActivity.this.getSketchView().setSketchLayout(currentLayout, shouldRefresh);
                }
            }
        });
        // Background choices are forwarded to the view: a selected URL sets its background image,
        // and clearing ends background mode.
        layout.setOnBackgroundImageListener(new StandaloneSketchLayout.BackgroundImageListener() {
            @Override
            public void onBackgroundSelected(String url) {
                SketchActivity.this.getSketchView().setBackgroundImage(url);
            }

            @Override
            public void onBackgroundCleared() {
                SketchActivity.this.getSketchView().setBackgroundModeEnd();
            }
        });
        // The helper's save action starts the background save and dismisses the helper at once,
        // without waiting for the file to be written.
        this.exitMainHelper = new NativeExitHelper(this, new NativeExitHelper.Listener() {
            @Override
            public final void onSaveClicked() {
                new SaveImageTask(SketchActivity.this, SketchActivity.this.getSketchView().getSavedBitmap()).execute();
                SketchActivity.this.exitMainHelper.dismiss();
            }
        });
    }

    @Override
    public void onDestroy() {
        // The style listener is cleared first, so the layout stops calling back into this activity
        // while it is torn down.
        StandaloneSketchLayout layout = this.sketchLayout;
        if (layout != null) {
            layout.clearItemClickListener();
        }
        SketchService service = this.sketchService;
        // The isDestroyed check keeps destroy from running on a service that has already been torn
        // down.
        if (service != null && !service.isDestroyed()) {
            service.destroy();
        }
        // Style requests still running deliver nothing to the destroyed screen.
        this.disposables.dispose();
        super.onDestroy();
    }

    public final void handleExit() {
        // Users who are not ad-free get the native exit helper, which has its own save action.
        // Ad-free users get the dialog below.
        if (!PurchaseStatus.isAdFree(this)) {
            this.exitMainHelper.show();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Yes saves without finishing, cancel just dismisses, and the neutral button finishes
            // without saving. Since the dialog is cancelable, tapping outside it also dismisses
            // it.
            builder.setMessage(R.string.square_lib_save_message).setCancelable(true).setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    new SaveImageTask(SketchActivity.this, SketchActivity.this.getSketchView().getSavedBitmap()).execute();
                }
            }).setNegativeButton(getString(android.R.string.cancel), NoOpDialogClickListener.instance).setNeutralButton(R.string.square_lib_save_no, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    SketchActivity.this.finish();
                }
            });
            this.saveImageAlert = builder.create();
            this.saveImageAlert.show();
        }
    }

    public final StandaloneSketchLayout getSketchLayout() {
        return this.sketchLayout;
    }

    public final SketchView getSketchView() {
        return this.sketchView;
    }

    /**
     * Writes the bitmap to a timestamped JPEG off the main thread, then, on the main thread,
     * reports the result, logs analytics, scans the file and opens the share screen. Both phases
     * reach the activity through the weak reference and do nothing once it has been collected or
     * is finishing.
     */
    public static final class SaveImageTask extends AsyncTask<Object, Object, Object> {
        /**
         * The activity as passed in; createFilePath uses it during construction to read the
         * directory string.
         */
        public final SketchActivity context;
        /**
         * Captured at creation. A null bitmap makes doInBackground return null, and onPostExecute
         * then shows the error toast.
         */
        public Bitmap bitmap;
        /**
         * Set once in the constructor, so the file that is written, scanned and shared is the same
         * path throughout.
         */
        public final String filePath;
        public final WeakReference<SketchActivity> reference;

        public SaveImageTask(SketchActivity sketchActivity, Bitmap bitmap) {
            super();
            this.context = sketchActivity;
            this.bitmap = bitmap;
            this.filePath = createFilePath();
            this.reference = new WeakReference<>(this.context);
        }

        public final String createFilePath() {
            // No separators are added, so the directory string supplies any slashes. A timestamp
            // of 123456 gives <storage root><directory>123456.jpg.
            return Environment.getExternalStorageDirectory().toString() + this.context.getString(R.string.directory) + String.valueOf(System.currentTimeMillis()) + ".jpg";
        }

        /**
         * The item id depends on the mode. GLOW logs glowColor, and GLITCH logs both colors joined
         * by " - ", so colors A and B give "A - B". Any other mode logs gradientColors unless it
         * equals "none", and fillColor in that case.
         */
        public final void logItemSelected(FirebaseAnalytics firebaseAnalytics, StandaloneSketchLayout standaloneSketchLayout) {
            String name = standaloneSketchLayout.getSketchMode().name();
            String itemId;
            if (standaloneSketchLayout.getSketchMode() == SketchMode.GLOW) {
                itemId = standaloneSketchLayout.glowColor;
            } else if (standaloneSketchLayout.getSketchMode() == SketchMode.GLITCH) {
                itemId = standaloneSketchLayout.firstColor + " - " + standaloneSketchLayout.secondColor;
            } else {
                if (!"none".equals(standaloneSketchLayout.gradientColors)) {
                    itemId = standaloneSketchLayout.gradientColors;
                } else {
                    itemId = standaloneSketchLayout.fillColor;
                }
            }
            // Sent as a select_content event, with the mode name as group_id and the chosen color
            // as item_id.
            Bundle bundle = new Bundle();
            bundle.putString("content_type", "module_sketch_color");
            bundle.putString("group_id", name);
            bundle.putString("item_id", itemId);
            firebaseAnalytics.logEvent("select_content", bundle);
        }

        public final void logModeSelected(FirebaseAnalytics firebaseAnalytics, StandaloneSketchLayout standaloneSketchLayout) {
            String name = standaloneSketchLayout.getSketchMode().name();
            Bundle bundle = new Bundle();
            // The mode event carries the mode name only as item_id and has no group_id.
            bundle.putString("content_type", "module_sketch_mode");
            bundle.putString("item_id", name);
            firebaseAnalytics.logEvent("select_content", bundle);
        }

        @Override
        public Object doInBackground(Object... params) {
            SketchActivity sketchActivity = this.reference.get();
            // Writing is skipped when the activity is gone or finishing or there is no bitmap, and
            // null is returned.
            if (sketchActivity != null && !sketchActivity.isFinishing() && this.bitmap != null) {
                try {
                    File file = new File(this.filePath);
                    // If the folders still cannot be made, opening the stream throws, and the
                    // catch below turns that into a null result.
                    file.getParentFile().mkdirs();
                    try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                        // JPEG at quality 90. The stream is closed either way, and any exception
                        // is printed and not rethrown. The result tells whether the file was
                        // written.
                        boolean written = this.bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
                        fileOutputStream.flush();
                        // The compress result is boxed as a Boolean, and onPostExecute compares it
                        // against TRUE.
                        return written;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Null stands for every skipped or failed write and leads to the error toast.
            return null;
        }

        @Override
        public void onPostExecute(Object result) {
            SketchActivity sketchActivity = this.reference.get();
            if (sketchActivity != null && !sketchActivity.isFinishing()) {
                // A file that was not written is not shown as saved or shared.
                if (!Boolean.TRUE.equals(result)) {
                    Toast.makeText(sketchActivity, sketchActivity.getString(R.string.error), Toast.LENGTH_LONG).show();
                    return;
                }
                // Analytics are logged only after a successful write: the mode event first, then
                // the color event.
                FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(sketchActivity);
                StandaloneSketchLayout sketchLayout = sketchActivity.getSketchLayout();
                if (sketchLayout != null) {
                    logModeSelected(analytics, sketchLayout);
                    logItemSelected(analytics, sketchLayout);
                }
                Toast toast = Toast.makeText(sketchActivity, sketchActivity.getString(R.string.saved_to_gallery), Toast.LENGTH_LONG);
                // The offsets are halved from the toast's defaults.
                toast.setGravity(Gravity.CENTER, toast.getXOffset() / 2, toast.getYOffset() / 2);
                toast.show();
                // The scanner client connects in its own constructor and scans once connected, so
                // no reference to it is kept. The MIME type passed is null.
                new MediaScanClient(sketchActivity, new File(this.filePath), null);
                Intent intent = new Intent(sketchActivity, SaveImageActivity.class);
                // The constructor always sets filePath to a non-null string, so this branch runs
                // after every successful write. Request code 44 brings the return back to
                // onActivityResult.
                if (this.filePath != null) {
                    intent.putExtra("imagePath", this.filePath);
                    intent.putExtra("urlFacebookLike", sketchActivity.getString(R.string.facebook_like_url));
                    intent.putExtra("proVersionUrl", "");
                    intent.putExtra("folder", sketchActivity.getString(R.string.directory));
                    // A space is appended after the hashtag string.
                    intent.putExtra("twitter_message", sketchActivity.getString(R.string.hashtag_twitter) + " ");
                    sketchActivity.startActivityForResult(intent, 44);
                }
            }
        }

        /**
         * Adds one file to the media store. The constructor starts the connection,
         * onMediaScannerConnected issues the scan, and onScanCompleted disconnects, so the
         * connection lasts only until the scan ends.
         */
        public static final class MediaScanClient implements MediaScannerConnection.MediaScannerConnectionClient {
            public String type;
            public final String filePath;
            public final MediaScannerConnection scannerConnection;

            public MediaScanClient(Context context, File file, String mimeType) {
                // The absolute path is taken at construction, so the scan uses the file's full
                // path.
                this.filePath = file.getAbsolutePath();
                this.scannerConnection = new MediaScannerConnection(context, this);
                this.scannerConnection.connect();
            }

            @Override
            public void onMediaScannerConnected() {
                this.scannerConnection.scanFile(this.filePath, this.type);
            }

            @Override
            public void onScanCompleted(String path, Uri uri) {
                // Disconnecting here releases the scanner connection once the scan of this file is
                // done.
                this.scannerConnection.disconnect();
            }
        }
    }
}
