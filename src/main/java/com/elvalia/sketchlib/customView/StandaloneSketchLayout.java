/*
 * A RelativeLayout that turns a source bitmap into a line-sketch overlay and offers eight display
 * modes, chosen from a row of item views. The host supplies the bitmap, the server host and the
 * view size. The first processSketch call uploads the bitmap as a multipart JPEG and parses the
 * SVG that comes back; later calls restyle that SVG through a CSS string and re-render it into
 * sketchBitmap. Mode taps, the width seek bar and the colour adapter all write shared style and
 * placement fields, then call processSketch. The host draws the result by calling drawSketch with
 * its own canvas and matrix, and it hears about results and failures on the main thread through
 * the listener interfaces.
 */
package com.elvalia.sketchlib.customView;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.caverock.androidsvg.RenderOptions;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.editor.download.model.DownloadState;
import com.editor.sketch.R;
import com.editor.sketch.adapter.ColorAdapter;
import com.editor.sketch.data.colors.ColorData;
import com.elvalia.securitylib.SecurityLib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import shared.crash.reporting.CrashReporter;

/**
 * Acts as its own click listener for all eight mode items; onClick tells them apart by view id.
 */
public class StandaloneSketchLayout extends RelativeLayout implements View.OnClickListener {
    /**
     * Built once in init and used only for the sketch upload.
     */
    private OkHttpClient httpClient;

    private RecyclerView colorRecyclerView;
    private ColorAdapter colorAdapter;

    private SeekBar widthSeekBar;

    /**
     * Host name only: processSketch adds the https scheme and the sketch path itself. A null or
     * empty value makes processSketch return without uploading.
     */
    private String serverUrl;

    private ItemClickListener itemClickListener;

    private BackgroundImageListener backgroundImageListener;
    private SketchResponseListener sketchResponseListener;

    private Dialog progressDialog;
    private AlertDialog errorDialog;

    /**
     * These three strings are inserted verbatim into the CSS built by renderSketch. gradientColors
     * holds either a dash-containing colour spec from the adapter or the word none.
     */
    public String fillColor = "#ffffff";
    public String glowColor = "transparent";
    public String gradientColors = "none";

    /**
     * Null until the first successful upload, and it is assigned nowhere else in the shown code,
     * so after that every processSketch call only restyles it.
     */
    private SVG svg;

    private SketchMode sketchMode = SketchMode.NONE;

    /**
     * layerPaint is a plain anti-aliased paint for the glitch layers; addBlendPaint composites the
     * second glitch copy with additive blending.
     */
    private Paint layerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Paint addBlendPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Context context;

    /**
     * ARGB tints for the two glitch copies, taken from ColorData on entering glitch mode or from
     * the adapter.
     */
    public int firstColor, secondColor;

    /**
     * Bitmap that is uploaded; its size also sets the SVG document size and the size of
     * sketchBitmap.
     */
    private Bitmap sourceBitmap;
    /**
     * Bound once to sketchBitmap and reused for every render.
     */
    private Canvas canvas;

    private Bitmap sketchBitmap;

    /**
     * baseMatrix places the main copy, doubleMatrix the opposite-side copy in double mode and
     * glitchMatrix the offset glitch copy. tempMatrix is scratch space reused by every draw call.
     */
    private Matrix baseMatrix, doubleMatrix, glitchMatrix, tempMatrix;

    /**
     * Horizontal placement as a percentage of viewWidth, where 50 means no shift. Each mode sets
     * its own value before the matrices are rebuilt.
     */
    private int horizontalPercent = 30;
    private int verticalPercent = 50;

    /**
     * Seek positions are kept per family: glowProgress for glow and singleProgress for the stroke
     * modes. Switching modes therefore restores the width last chosen for that family.
     */
    private int singleProgress = 0;
    private int glowProgress = 25;

    /**
     * Ratio read from the server's X-Scale header. Seek offsets are multiplied by it, and
     * renderSketch divides the widths by it again.
     */
    private float scale = 1.0f;

    private float glitchScale = 1.02f;

    /**
     * The base values come from setViewParams; the current values add the seek offset on top.
     */
    private float strokeWidth, baseStrokeWidth;

    private float glowWidth, baseGlowWidth;

    private int viewWidth, viewHeight;

    private Animation slideInAnimation;
    private Animation slideOutAnimation;

    private int selectedColor;
    private int backgroundColor;

    /**
     * Id of the item last tapped; onClick compares it to detect leaving single-background mode.
     */
    private int selectedId = R.id.fl_item_none_standalone_sketch;

    /**
     * Main-looper handler. Listener callbacks and renderSketch are posted through it, including
     * those triggered from the OkHttp callback thread.
     */
    private Handler handler;

    /**
     * ARGB fill painted under the sketch in BG mode; the adapter's onBackgroundSelected can change
     * it.
     */
    private int bgFillColor = Color.WHITE;

    public void setItemClickListener(ItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setOnSketchResponseListener(SketchResponseListener sketchResponseListener) {
        this.sketchResponseListener = sketchResponseListener;
    }

    public void setOnBackgroundImageListener(BackgroundImageListener backgroundImageListener) {
        this.backgroundImageListener = backgroundImageListener;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    /**
     * Must run before any mode tap, seek change or draw, because it creates the matrices those
     * paths dereference. Example: viewWidth 1000 with horizontalPercent 30 gives baseMatrix a
     * shift of 1000 * (30 - 50) / 100 = -200, doubleMatrix +200, and glitchMatrix 1000 * (30 -
     * 1.02 * 50) / 100 = -210.
     */
    public void setViewParams(int viewWidth, int viewHeight, float strokeWidth) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        baseMatrix = new Matrix();
        baseMatrix.setTranslate(viewWidth * ((horizontalPercent - 50) / 100f), 0);
        doubleMatrix = new Matrix();
        doubleMatrix.setTranslate(viewWidth * (((100 - horizontalPercent) - 50) / 100f), 0);
        glitchMatrix = new Matrix();
        glitchMatrix.setTranslate(viewWidth * (((horizontalPercent) - (glitchScale * 50)) / 100f), 0);
        tempMatrix = new Matrix();
        baseStrokeWidth = strokeWidth;
        // Glow width is six times the stroke width, and its seek offset is also scaled by six. For
        // example, a stroke of 2 gives a glow of 12 at progress 0.
        baseGlowWidth = strokeWidth * 6;
        // Calling this again resets the current widths to their base values, dropping any seek
        // offset until the next seek or mode switch.
        this.strokeWidth = baseStrokeWidth;
        this.glowWidth = baseGlowWidth;
    }

    public StandaloneSketchLayout(Context context) {
        super(context);
        init(context, null);
    }

    public StandaloneSketchLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public StandaloneSketchLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Shared by all three constructors. attrs may be null, in which case the attribute defaults of
     * black and blue apply.
     */
    private void init(Context context, AttributeSet attrs) {

        // Inflation must come first, because every findViewById below looks among the inflated
        // children.
        inflate(context, R.layout.standalone_sketch_layout, this);

        this.context = context;

        // ADD makes overlapping glitch copies sum their colour channels.
        addBlendPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.ADD));

        progressDialog = createProgressDialog(context);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.StandaloneSketchLayout);

        // bgColor paints the mode strip and the detail panel; showControls restores it after a
        // drag.
        backgroundColor = typedArray.getColor(R.styleable.StandaloneSketchLayout_bgColor, Color.BLACK);

        findViewById(R.id.horizontalScrollView_standalone_sketch).setBackgroundColor(backgroundColor);
        findViewById(R.id.detail_container_standalone_sketch).setBackgroundColor(backgroundColor);

        // selectedItemColor highlights the active mode item and is also passed to the colour
        // adapter.
        selectedColor = typedArray.getColor(R.styleable.StandaloneSketchLayout_selectedItemColor, Color.BLUE);

        typedArray.recycle();

        findViewById(R.id.fl_item_none_standalone_sketch).setOnClickListener(this);
        findViewById(R.id.fl_item_single_standalone_sketch).setOnClickListener(this);
        findViewById(R.id.fl_item_single_background_standalone_sketch).setOnClickListener(this);
        findViewById(R.id.fl_item_bg_standalone_sketch).setOnClickListener(this);
        findViewById(R.id.fl_item_double_standalone_sketch).setOnClickListener(this);
        findViewById(R.id.fl_item_glow_standalone_sketch).setOnClickListener(this);
        findViewById(R.id.fl_item_glitch_standalone_sketch).setOnClickListener(this);
        findViewById(R.id.fl_item_flip_standalone_sketch).setOnClickListener(this);

        widthSeekBar = findViewById(R.id.seekBarLine_standalone_sketch);

        // NONE is the starting mode, so its item starts highlighted with its icon shown.
        findViewById(R.id.fl_item_none_standalone_sketch).setBackgroundColor(selectedColor);
        findViewById(R.id.iv_item_none_standalone_sketch).setVisibility(VISIBLE);

        slideInAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_in_left);
        slideOutAnimation = AnimationUtils.loadAnimation(context, R.anim.slide_out_right);

        widthSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Calls to setProgress from onClick arrive with fromUser false and stop here, so a
                // mode switch does not trigger a second render. For the same reason, onClick
                // recomputes the widths itself.
                if (!fromUser) {
                    return;
                }

                if (seekBar == widthSeekBar) {

                    // Worked glow case: base glow 12, progress 10 and scale 1 give 12 + 10 * 1 * 6
                    // = 72.
                    if (sketchMode.equals(SketchMode.GLOW)) {
                        glowProgress = progress;
                        glowWidth = baseGlowWidth + (progress * scale * 6);
                    } else if (sketchMode.equals(SketchMode.GLITCH)) {
                        // Progress 25 gives a glitch scale of 1.0, 15 gives 1.02 and 75 gives 0.9.
                        // With viewWidth 1000 and horizontalPercent 30, the last shifts the glitch
                        // copy by -150, which is 50 pixels right of the main copy at -200.
                        glitchScale = (1 - ((progress - 25) / 500f));
                        glitchMatrix.setTranslate(viewWidth * (((horizontalPercent) - (glitchScale * 50)) / 100f), viewHeight * ((verticalPercent - 50) / 100f));

                    } else {
                        singleProgress = progress;
                        // Example: base stroke 3, progress 20 and scale 2 give 3 + 40 = 43;
                        // renderSketch later divides this by scale.
                        strokeWidth = baseStrokeWidth + (progress * scale);
                    }
                    processSketch(true);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Dragging clears the panel background and fades the label, so the sketch under
                // them stays visible.
                hideControls(seekBar);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                showControls(seekBar);
            }
        });

        colorRecyclerView = findViewById(R.id.colorRecyclerView_standalone_sketch);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        colorRecyclerView.setLayoutManager(linearLayoutManager);

        // Runs before the adapter is built and before onClick reads ColorData.getGlitchColors.
        ColorData.init();

        colorAdapter = new ColorAdapter(new ColorAdapter.OnColorListener() {

            @Override
            public void onColorSelected(String selectedColor) {

                // A colour spec containing a dash is treated as a gradient; a plain colour sets
                // the gradient back to none.
                if (selectedColor.contains("-")) {
                    gradientColors = selectedColor;
                } else {
                    gradientColors = "none";
                }

                // In glow mode the stroke stays white and the chosen colour goes to the glow
                // instead.
                if (sketchMode.equals(SketchMode.GLOW)) {
                    fillColor = "#ffffff";
                    glowColor = selectedColor;
                } else {
                    fillColor = selectedColor;
                }

                processSketch(true);
            }

            @SuppressLint("CheckResult")
            @Override
            public void onItemClicked(int position) {

                // Item clicks are forwarded only while a listener is set; clearItemClickListener
                // stops them.
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(position);
                }
            }

            @Override
            public void onBackgroundSelected(int backgroundFill, String selectedColor) {

                if (selectedColor.contains("-")) {
                    gradientColors = selectedColor;
                } else {
                    gradientColors = "none";
                }

                if (sketchMode.equals(SketchMode.GLOW)) {
                    fillColor = "#ffffff";
                    glowColor = selectedColor;
                } else {
                    fillColor = selectedColor;
                }

                // Only this background variant changes bgFillColor, which drawBackground paints
                // under the sketch.
                bgFillColor = backgroundFill;

                processSketch(true);
            }

            @Override
            public void onGlitchColorsSelected(int firstGlitchColor, int secondGlitchColor) {
                // Glitch colours are only draw-time tints, but processSketch still re-renders the
                // SVG and notifies the host so it redraws.
                firstColor = firstGlitchColor;
                secondColor = secondGlitchColor;

                processSketch(true);
            }
        }, selectedColor);

        colorRecyclerView.setAdapter(colorAdapter);

        // All three timeouts are 60 seconds, and the pool keeps up to five idle connections for 60
        // seconds.
        final OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();

        okHttpClientBuilder.connectTimeout(60, TimeUnit.SECONDS);
        okHttpClientBuilder.readTimeout(60, TimeUnit.SECONDS);
        okHttpClientBuilder.writeTimeout(60, TimeUnit.SECONDS);

        okHttpClientBuilder.connectionPool(new ConnectionPool(5, 60, TimeUnit.SECONDS));

        // SecurityLib receives the builder before build, so whatever it configures becomes part of
        // httpClient.
        SecurityLib.setupHttpClient(context, okHttpClientBuilder);

        httpClient = okHttpClientBuilder.build();

        // Not cancelable; the empty OK handler relies on AlertDialog buttons dismissing the dialog
        // by default.
        AlertDialog.Builder builderAlertDialog = new AlertDialog.Builder(context, R.style.alertDialogTheme);
        builderAlertDialog.setMessage(R.string.pip_lib_connection_error);
        builderAlertDialog.setCancelable(false);
        builderAlertDialog.setPositiveButton(context.getResources().getString(R.string.ok), (dialog, which) -> {
        });

        errorDialog = builderAlertDialog.create();

        // getMainLooper ties posted work to the UI thread, whichever thread posts it.
        handler = new Handler(context.getMainLooper());
    }

    public void clearItemClickListener() {
        itemClickListener = null;
    }

    /**
     * Returns to NONE without a tap; it is used by every failure path and by cancelling the
     * progress dialog. It calls both backgroundImageListener and sketchResponseListener, so both
     * must be set first. The held SVG and the seek positions are kept.
     */
    public void setNone() {
        clearItemBackgrounds();
        hideItemIcons();

        backgroundImageListener.onBackgroundCleared();

        sketchMode = SketchMode.NONE;
        horizontalPercent = 30;
        verticalPercent = 50;
        gradientColors = "none";
        fillColor = "#ffffff";
        glowColor = "transparent";
        handler.post(() -> sketchResponseListener.onSketchReady(false));
        findViewById(R.id.fl_item_none_standalone_sketch).setBackgroundColor(selectedColor);
        findViewById(R.id.iv_item_none_standalone_sketch).setVisibility(VISIBLE);

        // NONE has no settings, so the detail panel is hidden at once, without animation.
        findViewById(R.id.detail_container_standalone_sketch).setVisibility(View.GONE);
    }

    /**
     * Every tap first clears all highlights and icons, then highlights only the tapped item.
     * Tapping the active mode again toggles the detail panel with a slide. Tapping another mode
     * resets colours and placement for it, opens the panel if coming from NONE, and renders with
     * shouldRefresh false.
     */
    @Override
    public void onClick(View v) {

        int id = v.getId();

        clearItemBackgrounds();

        hideItemIcons();

        // Leaving single-background mode tells the host to drop its background image; tapping that
        // mode again does not.
        if (selectedId != id) {

            if (selectedId == R.id.fl_item_single_background_standalone_sketch) {

                backgroundImageListener.onBackgroundCleared();
            }
        }

        selectedId = id;

        if (id == R.id.fl_item_none_standalone_sketch) {

            sketchMode = SketchMode.NONE;
            horizontalPercent = 30;
            verticalPercent = 50;
            gradientColors = "none";
            fillColor = "#ffffff";
            glowColor = "transparent";

            handler.post(() -> sketchResponseListener.onSketchReady(false));

            findViewById(R.id.fl_item_none_standalone_sketch).setBackgroundColor(selectedColor);
            findViewById(R.id.iv_item_none_standalone_sketch).setVisibility(VISIBLE);
            findViewById(R.id.detail_container_standalone_sketch).setVisibility(View.GONE);

        } else if (id == R.id.fl_item_single_standalone_sketch) {

            findViewById(R.id.fl_item_single_standalone_sketch).setBackgroundColor(selectedColor);
            findViewById(R.id.iv_item_single_standalone_sketch).setVisibility(VISIBLE);

            // Same mode tapped again: only the panel visibility flips, with no re-render.
            if (sketchMode.equals(SketchMode.SINGLE)) {

                LinearLayout linearLayout = findViewById(R.id.detail_container_standalone_sketch);

                if (linearLayout.getVisibility() == View.GONE) {

                    linearLayout.setVisibility(View.VISIBLE);
                    linearLayout.startAnimation(slideInAnimation);

                } else if (linearLayout.getVisibility() == View.VISIBLE) {

                    linearLayout.setVisibility(View.GONE);
                    linearLayout.startAnimation(slideOutAnimation);
                }

            } else {

                // Coming from NONE the panel opens; between other modes it keeps its current
                // state.
                if (sketchMode.equals(SketchMode.NONE)) {
                    LinearLayout linearLayout = findViewById(R.id.detail_container_standalone_sketch);

                    if (linearLayout.getVisibility() == View.GONE) {

                        linearLayout.setVisibility(View.VISIBLE);
                        linearLayout.startAnimation(slideInAnimation);
                    }
                }

                horizontalPercent = 30;
                verticalPercent = 50;

                // setProgress from code does not reach the width logic in the listener, so
                // strokeWidth is recomputed on the next line.
                widthSeekBar.setProgress(singleProgress);
                strokeWidth = baseStrokeWidth + (singleProgress * scale);

                // Example: viewWidth 1000 and horizontalPercent 30 shift the sketch 200 pixels
                // left.
                baseMatrix.setTranslate(viewWidth * ((horizontalPercent - 50) / 100f), 0);

                gradientColors = "none";
                fillColor = "#ffffff";
                glowColor = "transparent";

                if (colorAdapter != null) {
                    // Moves the adapter to its first colour, in step with the white fill set
                    // above.
                    colorAdapter.setSelectedPosition(0, false);

                    if (colorRecyclerView != null) {
                        colorRecyclerView.scrollToPosition(0);
                    }
                }

                sketchMode = SketchMode.SINGLE;

                processSketch(false);
            }

            // Runs for both the toggle and the switch, so the adapter always holds the current
            // mode.
            colorAdapter.setSketchMode(sketchMode);

        } else if (id == R.id.fl_item_single_background_standalone_sketch) {

            findViewById(R.id.fl_item_single_background_standalone_sketch).setBackgroundColor(selectedColor);
            findViewById(R.id.iv_item_single_background_standalone_sketch).setVisibility(VISIBLE);

            if (sketchMode.equals(SketchMode.SINGLE_BACKGROUND)) {


                LinearLayout linearLayout = findViewById(R.id.detail_container_standalone_sketch);

                if (linearLayout.getVisibility() == View.GONE) {

                    linearLayout.setVisibility(View.VISIBLE);
                    linearLayout.startAnimation(slideInAnimation);
                } else if (linearLayout.getVisibility() == View.VISIBLE) {

                    linearLayout.setVisibility(View.GONE);
                    linearLayout.startAnimation(slideOutAnimation);
                }

            } else {

                if (sketchMode.equals(SketchMode.NONE)) {
                    LinearLayout linearLayout = findViewById(R.id.detail_container_standalone_sketch);

                    if (linearLayout.getVisibility() == View.GONE) {

                        linearLayout.setVisibility(View.VISIBLE);
                        linearLayout.startAnimation(slideInAnimation);
                    }
                }

                // A value of 50 centres the sketch: the shift is viewWidth * 0 / 100 = 0 for any
                // width.
                horizontalPercent = 50;
                verticalPercent = 50;

                widthSeekBar.setProgress(singleProgress);
                strokeWidth = baseStrokeWidth + (singleProgress * scale);

                baseMatrix.setTranslate(viewWidth * ((horizontalPercent - 50) / 100f), 0);
                gradientColors = "none";
                fillColor = "#ffffff";
                glowColor = "transparent";

                if (colorAdapter != null) {
                    // This mode passes true where the other modes pass false; the flag is
                    // interpreted inside ColorAdapter.
                    colorAdapter.setSelectedPosition(0, true);

                    if (colorRecyclerView != null) {
                        colorRecyclerView.scrollToPosition(0);
                    }
                }

                sketchMode = SketchMode.SINGLE_BACKGROUND;

                // Rebinds the first colour item after the mode change.
                colorAdapter.notifyItemChanged(0);

                processSketch(false);
            }

            colorAdapter.setSketchMode(sketchMode);

        } else if (id == R.id.fl_item_bg_standalone_sketch) {

            findViewById(R.id.fl_item_bg_standalone_sketch).setBackgroundColor(selectedColor);
            findViewById(R.id.iv_item_bg_standalone_sketch).setVisibility(VISIBLE);

            if (sketchMode.equals(SketchMode.BG)) {

                LinearLayout linearLayout = findViewById(R.id.detail_container_standalone_sketch);

                if (linearLayout.getVisibility() == View.GONE) {

                    linearLayout.setVisibility(View.VISIBLE);

                    linearLayout.startAnimation(slideInAnimation);
                } else if (linearLayout.getVisibility() == View.VISIBLE) {

                    linearLayout.setVisibility(View.GONE);
                    linearLayout.startAnimation(slideOutAnimation);
                }

            } else {
                if (sketchMode.equals(SketchMode.NONE)) {
                    LinearLayout linearLayout = findViewById(R.id.detail_container_standalone_sketch);

                    if (linearLayout.getVisibility() == View.GONE) {

                        linearLayout.setVisibility(View.VISIBLE);

                        linearLayout.startAnimation(slideInAnimation);
                    }
                }

                horizontalPercent = 50;
                verticalPercent = 50;

                widthSeekBar.setProgress(singleProgress);
                strokeWidth = baseStrokeWidth + (singleProgress * scale);

                baseMatrix.setTranslate(viewWidth * ((horizontalPercent - 50) / 100f), 0);

                gradientColors = "none";
                // BG starts with black strokes on a canvas filled with bgFillColor, which is reset
                // to white here.
                bgFillColor = Color.WHITE;
                fillColor = "#000000";
                glowColor = "transparent";

                if (colorAdapter != null) {
                    colorAdapter.setSelectedPosition(0, false);

                    if (colorRecyclerView != null) {
                        colorRecyclerView.scrollToPosition(0);
                    }
                }

                sketchMode = SketchMode.BG;

                processSketch(false);
            }

            colorAdapter.setSketchMode(sketchMode);

        } else if (id == R.id.fl_item_double_standalone_sketch) {

            findViewById(R.id.fl_item_double_standalone_sketch).setBackgroundColor(selectedColor);
            findViewById(R.id.iv_item_double_standalone_sketch).setVisibility(VISIBLE);

            if (sketchMode.equals(SketchMode.DOUBLE)) {

                LinearLayout linearLayout = findViewById(R.id.detail_container_standalone_sketch);

                if (linearLayout.getVisibility() == View.GONE) {

                    linearLayout.setVisibility(View.VISIBLE);

                    linearLayout.startAnimation(slideInAnimation);
                } else if (linearLayout.getVisibility() == View.VISIBLE) {

                    linearLayout.setVisibility(View.GONE);
                    linearLayout.startAnimation(slideOutAnimation);
                }

            } else {
                if (sketchMode.equals(SketchMode.NONE)) {
                    LinearLayout linearLayout = findViewById(R.id.detail_container_standalone_sketch);

                    if (linearLayout.getVisibility() == View.GONE) {

                        linearLayout.setVisibility(View.VISIBLE);

                        linearLayout.startAnimation(slideInAnimation);
                    }
                }

                // Double mode pushes the two copies to opposite sides: with viewWidth 1000 the
                // main copy shifts -400.
                horizontalPercent = 10;
                verticalPercent = 50;

                widthSeekBar.setProgress(singleProgress);
                strokeWidth = baseStrokeWidth + (singleProgress * scale);

                baseMatrix.setTranslate(viewWidth * ((horizontalPercent - 50) / 100f), 0);
                // The second copy's shift mirrors the first around the centre: 100 - 10 is 90, and
                // 90 - 50 gives +40 percent, which is +400 at width 1000.
                doubleMatrix.setTranslate(viewWidth * (((100 - horizontalPercent) - 50) / 100f), 0);

                gradientColors = "none";
                fillColor = "#ffffff";
                glowColor = "transparent";

                if (colorAdapter != null) {
                    colorAdapter.setSelectedPosition(0, false);

                    if (colorRecyclerView != null) {
                        colorRecyclerView.scrollToPosition(0);
                    }
                }

                sketchMode = SketchMode.DOUBLE;

                processSketch(false);
            }

            colorAdapter.setSketchMode(sketchMode);

        } else if (id == R.id.fl_item_glow_standalone_sketch) {

            findViewById(R.id.fl_item_glow_standalone_sketch).setBackgroundColor(selectedColor);
            findViewById(R.id.iv_item_glow_standalone_sketch).setVisibility(VISIBLE);

            if (sketchMode.equals(SketchMode.GLOW)) {

                LinearLayout linearLayout = findViewById(R.id.detail_container_standalone_sketch);

                if (linearLayout.getVisibility() == View.GONE) {

                    linearLayout.setVisibility(View.VISIBLE);

                    linearLayout.startAnimation(slideInAnimation);
                } else if (linearLayout.getVisibility() == View.VISIBLE) {

                    linearLayout.setVisibility(View.GONE);
                    linearLayout.startAnimation(slideOutAnimation);
                }

            } else {

                if (sketchMode.equals(SketchMode.NONE)) {
                    LinearLayout linearLayout = findViewById(R.id.detail_container_standalone_sketch);

                    if (linearLayout.getVisibility() == View.GONE) {

                        linearLayout.setVisibility(View.VISIBLE);

                        linearLayout.startAnimation(slideInAnimation);
                    }
                }

                horizontalPercent = 30;
                verticalPercent = 50;

                // Glow restores its own seek position, separate from the one the stroke modes
                // share.
                widthSeekBar.setProgress(glowProgress);

                // Uses the scale from the last server response, so the result matches what a seek
                // change would produce.
                glowWidth = baseGlowWidth + (glowProgress * scale * 6);

                baseMatrix.setTranslate(viewWidth * ((horizontalPercent - 50) / 100f), 0);

                gradientColors = "none";
                fillColor = "#ffffff";
                // Glow starts with a white stroke and a fixed glow colour instead of the
                // transparent default.
                glowColor = "#f961b4";

                if (colorAdapter != null) {
                    // Selects adapter position 5 rather than 0, while scrolling still goes to the
                    // start of the list.
                    colorAdapter.setSelectedPosition(5, false);

                    if (colorRecyclerView != null) {
                        colorRecyclerView.scrollToPosition(0);
                    }
                }

                sketchMode = SketchMode.GLOW;

                processSketch(false);
            }

            colorAdapter.setSketchMode(sketchMode);

        } else if (id == R.id.fl_item_glitch_standalone_sketch) {

            findViewById(R.id.fl_item_glitch_standalone_sketch).setBackgroundColor(selectedColor);
            findViewById(R.id.iv_item_glitch_standalone_sketch).setVisibility(VISIBLE);

            if (sketchMode.equals(SketchMode.GLITCH)) {

                LinearLayout linearLayout = findViewById(R.id.detail_container_standalone_sketch);

                if (linearLayout.getVisibility() == View.GONE) {

                    linearLayout.setVisibility(View.VISIBLE);
                    linearLayout.startAnimation(slideInAnimation);
                } else if (linearLayout.getVisibility() == View.VISIBLE) {

                    linearLayout.setVisibility(View.GONE);
                    linearLayout.startAnimation(slideOutAnimation);
                }

            } else {

                if (sketchMode.equals(SketchMode.NONE)) {
                    LinearLayout linearLayout = findViewById(R.id.detail_container_standalone_sketch);

                    if (linearLayout.getVisibility() == View.GONE) {

                        linearLayout.setVisibility(View.VISIBLE);
                        linearLayout.startAnimation(slideInAnimation);
                    }
                }

                horizontalPercent = 30;
                verticalPercent = 50;
                // Glitch resets its scale and takes the first glitch colour pair. Progress 15
                // matches glitchScale 1.02 under the listener's formula, since 1 - (15 - 25) / 500
                // = 1.02.
                glitchScale = 1.02f;
                firstColor = ColorData.getGlitchColors()[0][0];
                secondColor = ColorData.getGlitchColors()[0][1];

                widthSeekBar.setProgress(15);

                // The stroke width for glitch comes from singleProgress, and renderSketch draws it
                // at a tenth of that width.
                strokeWidth = baseStrokeWidth + (singleProgress * scale);

                baseMatrix.setTranslate(viewWidth * ((horizontalPercent - 50) / 100f), 0);
                glitchMatrix.setTranslate(viewWidth * (((horizontalPercent) - (glitchScale * 50)) / 100f), 0);

                gradientColors = "none";
                fillColor = "#ffffff";
                glowColor = "transparent";

                if (colorAdapter != null) {
                    colorAdapter.setSelectedPosition(0, false);
                    if (colorRecyclerView != null) {
                        colorRecyclerView.scrollToPosition(0);
                    }
                }

                // processSketch runs here before sketchMode becomes GLITCH. The render itself is
                // posted to the handler, so it reads the mode only after this method has set it.
                processSketch(false);

                sketchMode = SketchMode.GLITCH;
            }

            colorAdapter.setSketchMode(sketchMode);

        } else if (id == R.id.fl_item_flip_standalone_sketch) {

            findViewById(R.id.fl_item_flip_standalone_sketch).setBackgroundColor(selectedColor);
            findViewById(R.id.iv_item_flip_standalone_sketch).setVisibility(VISIBLE);

            if (sketchMode.equals(SketchMode.FLIP)) {

                LinearLayout linearLayout = findViewById(R.id.detail_container_standalone_sketch);

                if (linearLayout.getVisibility() == View.GONE) {

                    linearLayout.setVisibility(View.VISIBLE);
                    linearLayout.startAnimation(slideInAnimation);
                } else if (linearLayout.getVisibility() == View.VISIBLE) {

                    linearLayout.setVisibility(View.GONE);
                    linearLayout.startAnimation(slideOutAnimation);
                }

            } else {

                if (sketchMode.equals(SketchMode.NONE)) {
                    LinearLayout linearLayout = findViewById(R.id.detail_container_standalone_sketch);

                    if (linearLayout.getVisibility() == View.GONE) {

                        linearLayout.setVisibility(View.VISIBLE);
                        linearLayout.startAnimation(slideInAnimation);
                    }
                }

                horizontalPercent = 30;
                verticalPercent = 50;
                gradientColors = "none";
                fillColor = "#ffffff";
                glowColor = "transparent";

                if (colorAdapter != null) {
                    colorAdapter.setSelectedPosition(0, false);

                    if (colorRecyclerView != null) {
                        colorRecyclerView.scrollToPosition(0);
                    }
                }

                // Flip keeps the single-mode placement and stroke; the mirroring happens only at
                // draw time, in drawFlip.
                widthSeekBar.setProgress(singleProgress);

                strokeWidth = baseStrokeWidth + (singleProgress * scale);

                baseMatrix.setTranslate(viewWidth * ((horizontalPercent - 50) / 100f), 0);

                sketchMode = SketchMode.FLIP;

                processSketch(false);

            }

            colorAdapter.setSketchMode(sketchMode);
        }
    }

    /**
     * Only the reference is replaced. A held SVG is not uploaded again, and sketchBitmap keeps the
     * size it got at the first render.
     */
    public void setBitmap(Bitmap result) {

        this.sourceBitmap = result;
    }

    /**
     * Resets all eight item backgrounds; onClick and setNone re-highlight one item afterwards.
     */
    private void clearItemBackgrounds() {
        findViewById(R.id.fl_item_none_standalone_sketch).setBackgroundColor(Color.TRANSPARENT);
        findViewById(R.id.fl_item_single_standalone_sketch).setBackgroundColor(Color.TRANSPARENT);
        findViewById(R.id.fl_item_single_background_standalone_sketch).setBackgroundColor(Color.TRANSPARENT);
        findViewById(R.id.fl_item_bg_standalone_sketch).setBackgroundColor(Color.TRANSPARENT);
        findViewById(R.id.fl_item_double_standalone_sketch).setBackgroundColor(Color.TRANSPARENT);
        findViewById(R.id.fl_item_glow_standalone_sketch).setBackgroundColor(Color.TRANSPARENT);
        findViewById(R.id.fl_item_glitch_standalone_sketch).setBackgroundColor(Color.TRANSPARENT);
        findViewById(R.id.fl_item_flip_standalone_sketch).setBackgroundColor(Color.TRANSPARENT);
    }

    private void hideItemIcons() {
        findViewById(R.id.iv_item_none_standalone_sketch).setVisibility(GONE);
        findViewById(R.id.iv_item_single_standalone_sketch).setVisibility(GONE);
        findViewById(R.id.iv_item_single_background_standalone_sketch).setVisibility(GONE);
        findViewById(R.id.iv_item_bg_standalone_sketch).setVisibility(GONE);
        findViewById(R.id.iv_item_double_standalone_sketch).setVisibility(GONE);
        findViewById(R.id.iv_item_glow_standalone_sketch).setVisibility(GONE);
        findViewById(R.id.iv_item_glitch_standalone_sketch).setVisibility(GONE);
        findViewById(R.id.iv_item_flip_standalone_sketch).setVisibility(GONE);
    }

    /**
     * Reverses hideControls: the panel background returns and the label fades back in over 150 ms.
     */
    private void showControls(SeekBar seekBar) {
        findViewById(R.id.detail_container_standalone_sketch).setBackgroundColor(backgroundColor);
        findViewById(R.id.textView3_standalone_sketch).animate().setDuration(150).alpha(1).start();

        // The bar being dragged is never faded, so a drag on widthSeekBar leaves that bar visible.
        if (seekBar != findViewById(R.id.seekBarLine_standalone_sketch)) {
            findViewById(R.id.seekBarLine_standalone_sketch).animate().setDuration(150).alpha(1).start();
        }
    }

    private void hideControls(SeekBar seekBar) {
        findViewById(R.id.detail_container_standalone_sketch).setBackgroundColor(Color.TRANSPARENT);
        findViewById(R.id.textView3_standalone_sketch).animate().setDuration(150).alpha(0).start();

        if (seekBar != findViewById(R.id.seekBarLine_standalone_sketch)) {
            findViewById(R.id.seekBarLine_standalone_sketch).animate().setDuration(150).alpha(0).start();
        }
    }

    /**
     * Only the first call, while svg is null, uploads the bitmap. After an SVG is held, every
     * later call just restyles and redraws it locally. shouldRefresh is passed through unchanged
     * to onSketchReady.
     */
    public void processSketch(final Boolean shouldRefresh) {

        // Only the upload needs the network; a held SVG is restyled offline. If the error dialog
        // is already showing, the offline case does not return here and the remaining checks
        // still run.
        if (svg == null && !isNetworkAvailable(context) && !errorDialog.isShowing()) {
            errorDialog.show();
            return;
        }

        // Returns quietly when there is nothing to upload or no listener to notify, and also
        // closes a progress dialog left open.
        if (sourceBitmap == null || sourceBitmap.isRecycled() || serverUrl == null || serverUrl.isEmpty()
                || sketchResponseListener == null) {

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            return;
        }

        // First call with a usable bitmap: show progress, upload the bitmap and build the SVG from
        // the reply.
        if (svg == null) {

            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }

            // The JPEG compression runs on the calling thread, before the request is queued.
            RequestBody requestBody = createImageBody(sourceBitmap);

            final HttpUrl.Builder httpUrlBuilder = new HttpUrl.Builder();

            // serverUrl is used as the host only, and the path becomes sketch followed by the
            // token.
            httpUrlBuilder.scheme("https");
            httpUrlBuilder.host(serverUrl);
            httpUrlBuilder.addPathSegment("sketch");
            // A token from SecurityLib is appended as the last path segment of each upload.
            final String token = SecurityLib.generateToken(context);
            httpUrlBuilder.addPathSegment(token);

            final HttpUrl httpUrl = httpUrlBuilder.build();

            // Fallback header values that stay in place if the package lookup throws, since the
            // catch below is empty.
            String applicationName = "com.example.unknown";
            String applicationVersion = "unknown";

            try {
                applicationName = context.getApplicationContext().getPackageName();
                PackageInfo packageInfo = context.getApplicationContext().getPackageManager().getPackageInfo(applicationName, 0);
                applicationVersion = packageInfo.versionName;
            } catch (Exception e) {
            }

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(httpUrl);
            // A fresh random UUID for each request.
            requestBuilder.addHeader("X-Sketch-Token", UUID.randomUUID().toString());
            requestBuilder.addHeader("X-app-name", applicationName);
            requestBuilder.addHeader("X-app-version", applicationVersion);
            requestBuilder.post(requestBody);

            Request request = requestBuilder.build();

            // enqueue runs the callback on an OkHttp worker thread, which is why every listener
            // call and render below is posted to handler.
            httpClient.newCall(request).enqueue(new Callback() {

                @Override
                public void onResponse(Call call, Response response) {

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    // Status 213 is handled before the body is examined and is reported with its
                    // own message string.
                    if (response.code() == 213) {

                        // Adjust datetime

                        handler.post(() -> {
                            sketchResponseListener.onSketchFailed(context.getResources().getString(R.string.sketch_datetime_adjust));
                            setNone();
                        });

                    } else {

                        ResponseBody body = response.body();

                        // Only a body whose content type mentions svg, in any letter case, is
                        // parsed; anything else is reported as a network error.
                        if (body != null && body.contentType() != null && body.contentType().toString().toLowerCase().contains("svg")) {

                            try {

                                // X-Scale defaults to 1.0 when absent, and both current widths are
                                // rebuilt with it before rendering. Example: scale 2,
                                // singleProgress 10 and a base stroke of 3 give 23.
                                scale = Float.parseFloat(response.header("X-Scale", "1.0"));

                                glowWidth = baseGlowWidth + ((glowProgress) * scale * 6);
                                strokeWidth = baseStrokeWidth + ((singleProgress) * scale);

                                svg = SVG.getFromInputStream(response.body().byteStream());
                                // Sizing the document to the source bitmap makes the rendered SVG
                                // fill sketchBitmap, which renderSketch creates at the same size.
                                svg.setDocumentWidth(sourceBitmap.getWidth());
                                svg.setDocumentHeight(sourceBitmap.getHeight());

                                // The render runs before the ready callback, so sketchBitmap
                                // already holds the new drawing when the host is told.
                                handler.post(() -> {
                                    renderSketch();
                                    sketchResponseListener.onSketchReady(shouldRefresh);
                                });

                            } catch (SVGParseException e) {
                                // A parse failure tells the host and then resets the layout to
                                // NONE.
                                handler.post(() -> {
                                    sketchResponseListener.onSketchFailed(context.getResources().getString(R.string.error));
                                    setNone();
                                });
                            }
                        } else {

                            handler.post(() -> {
                                sketchResponseListener.onSketchFailed(context.getResources().getString(R.string.error_on_network));
                                setNone();
                            });
                        }
                    }
                    // The body is read or not needed by now; closing it frees the connection.
                    response.close();
                }

                @Override
                public void onFailure(Call call, final IOException e) {

                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    handler.post(() -> {
                        sketchResponseListener.onSketchFailed(context.getResources().getString(R.string.error));
                        setNone();
                    });

                }
            });

        } else {

            // With an SVG already held there is no request, just a re-render posted to the main
            // thread.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            handler.post(() -> {
                renderSketch();
                sketchResponseListener.onSketchReady(shouldRefresh);
            });
        }
    }

    @SuppressLint("WrongThread")
    private RequestBody createImageBody(Bitmap bitmap) {

        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality-90 JPEG, sent as a form part named image with a fixed file name and the
        // image/jpg type.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        RequestBody body = RequestBody.create(MediaType.parse("image/jpg"), stream.toByteArray());

        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        builder.addFormDataPart("image", "someValue.jpg", body);

        return builder.build();
    }

    /**
     * Cancelling the dialog resets the layout through setNone; the queued request is not cancelled
     * here.
     */
    private Dialog createProgressDialog(Context context) {
        Dialog dialogNew = new Dialog(context);
        dialogNew.setContentView(R.layout.standalone_dialog_circular_progressbar);
        if (dialogNew.getWindow() != null) {
            dialogNew.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialogNew.setOnCancelListener(dialog -> setNone());
        return dialogNew;
    }

    /**
     * Dismisses both dialogs so neither stays open after the view leaves its window.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (errorDialog.isShowing()) {
            errorDialog.dismiss();
        }

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        super.onDetachedFromWindow();
    }

    /**
     * Counts the network as available only when an active network reports itself connected.
     */
    @SuppressLint("MissingPermission")
    private static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Without a connectivity service the network is assumed to be available
        boolean result = true;

        if (connectivityManager != null) {

            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            result = activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }

        return result;
    }

    /**
     * Runs only through the handler, after an SVG exists. It clears the reused bitmap, then
     * renders with one CSS rule applied to every element. Example: strokeWidth 43 and scale 2 give
     * a stroke-width of 21.5, or 2.15 in glitch mode.
     */
    private void renderSketch() {

        // Created once at the source size; it is rebuilt only after the bitmap has been recycled.
        if (sketchBitmap == null || sketchBitmap.isRecycled()) {
            sketchBitmap = Bitmap.createBitmap(sourceBitmap.getWidth(), sourceBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        }

        if (canvas == null) {
            canvas = new Canvas(sketchBitmap);
        }

        // CLEAR wipes the previous render, so old strokes do not remain under the new style.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        RenderOptions renderOptions = new RenderOptions();
        renderOptions.css("*{stroke:" + fillColor + ";"
                + "fill:" + fillColor + ";"
                + "stroke-width:" + (strokeWidth / scale) * (sketchMode.equals(SketchMode.GLITCH) ? 0.1f : 1f) + ";"
                + "glow-color:" + glowColor + ";"
                + "glow-width:" + (glowWidth / scale) + ";"
                + "gradient-colors:" + gradientColors + "}");

        // A render failure is reported and leaves sketchBitmap cleared instead of crashing.
        try {
            svg.renderToCanvas(canvas, renderOptions);
        } catch (Exception e) {
            CrashReporter.report(e);
        }
    }

    /**
     * Draw entry for the host; matrix is the host's transform, applied after each mode's own
     * shift. Nothing is drawn before the first SVG arrives, or in NONE mode.
     */
    public void drawSketch(Canvas canvas, Matrix matrix) {

        if (svg == null) {
            return;
        }

        switch (sketchMode) {
            case NONE:
                break;
            // Glow uses the single-copy drawing; its look comes entirely from the CSS glow values.
            case SINGLE:
            case SINGLE_BACKGROUND:
            case GLOW: {
                drawSingle(canvas, matrix);
            }
            break;
            case BG: {
                drawBackground(canvas, matrix);
            }
            break;
            case DOUBLE: {
                drawDouble(canvas, matrix);
            }
            break;
            case GLITCH: {
                drawGlitch(canvas, matrix);
            }
            break;
            case FLIP: {
                drawFlip(canvas, matrix);
            }
            break;
        }
    }

    /**
     * setConcat(matrix, baseMatrix) applies baseMatrix first, so the mode's shift happens in
     * bitmap space before the host transform.
     */
    private void drawSingle(Canvas canvas, Matrix matrix) {

        // save and restore leave the host's canvas matrix as it was.
        canvas.save();

        tempMatrix.setConcat(matrix, baseMatrix);

        canvas.concat(tempMatrix);

        if (sketchBitmap != null && !sketchBitmap.isRecycled()) {

            canvas.drawBitmap(sketchBitmap, 0, 0, null);

        }

        canvas.restore();
    }

    private void drawDouble(Canvas canvas, Matrix matrix) {

        canvas.save();

        // The matrix is kept from before the concat, so the second copy is placed from the host
        // transform and not on top of the first copy's shift.
        Matrix savedMatrix = canvas.getMatrix();

        tempMatrix.setConcat(matrix, baseMatrix);

        canvas.concat(tempMatrix);

        if (sketchBitmap != null && !sketchBitmap.isRecycled()) {
            canvas.drawBitmap(sketchBitmap, 0, 0, null);
        }

        // Repeats the mode check from drawSketch, so the second copy is drawn only in DOUBLE.
        if (sketchMode.equals(SketchMode.DOUBLE) && sketchBitmap != null && !sketchBitmap.isRecycled()) {

            tempMatrix.reset();

            tempMatrix.setConcat(matrix, doubleMatrix);

            canvas.setMatrix(savedMatrix);

            canvas.concat(tempMatrix);

            canvas.drawBitmap(sketchBitmap, 0, 0, null);
        }

        canvas.restore();
    }

    /**
     * Draws two tinted copies inside an offscreen layer: the first in firstColor at baseMatrix,
     * and the second in secondColor at glitchMatrix, blended with ADD. Where the copies overlap,
     * the channels add; for example, pure red plus pure cyan gives white.
     */
    private void drawGlitch(Canvas canvas, Matrix matrix) {

        // The outer layer keeps the ADD blend to the two copies, so the pixels already on the host
        // canvas are not part of the sum.
        canvas.saveLayer(null, layerPaint, Canvas.ALL_SAVE_FLAG);

        Matrix savedMatrix = canvas.getMatrix();

        tempMatrix.setConcat(matrix, baseMatrix);

        canvas.concat(tempMatrix);

        if (sketchBitmap != null && !sketchBitmap.isRecycled()) {

            canvas.saveLayer(null, layerPaint, Canvas.ALL_SAVE_FLAG);

            canvas.drawBitmap(sketchBitmap, 0, 0, layerPaint);

            // SRC_IN keeps the sketch's alpha and replaces its colour with firstColor, so only
            // stroke pixels are tinted.
            canvas.drawColor(firstColor, PorterDuff.Mode.SRC_IN);

            canvas.restore();
        }

        if (sketchMode.equals(SketchMode.GLITCH) && sketchBitmap != null && !sketchBitmap.isRecycled()) {

            tempMatrix.reset();

            tempMatrix.setConcat(matrix, glitchMatrix);

            canvas.setMatrix(savedMatrix);

            canvas.concat(tempMatrix);

            // This layer is composited with addBlendPaint on restore, adding its tinted copy onto
            // the first one.
            canvas.saveLayer(null, addBlendPaint, Canvas.ALL_SAVE_FLAG);

            canvas.drawBitmap(sketchBitmap, 0, 0, layerPaint);

            canvas.drawColor(secondColor, PorterDuff.Mode.SRC_IN);

            canvas.restore();
        }

        // Closes the outer layer, which draws the combined result onto the host canvas.
        canvas.restore();
    }

    /**
     * drawColor reads bgFillColor as an ARGB int, so the default white fills the whole canvas
     * before the sketch is drawn.
     */
    private void drawBackground(Canvas canvas, Matrix matrix) {
        canvas.drawColor(bgFillColor);
        drawSingle(canvas, matrix);
    }

    /**
     * Mirrors the sketch left to right around its own centre, after the base shift. Example: width
     * 800 gives a pivot of 400, so x 0 maps to 800 and x 800 maps to 0.
     */
    private void drawFlip(Canvas canvas, Matrix matrix) {

        // A new matrix is made for each draw, and it stays identity when sketchBitmap is null.
        Matrix flipMatrix = new Matrix();

        canvas.save();

        tempMatrix.setConcat(matrix, baseMatrix);

        canvas.concat(tempMatrix);

        if (sketchBitmap != null) {

            RectF rect = new RectF(0, 0,
                    sketchBitmap.getWidth(),
                    sketchBitmap.getHeight());

            flipMatrix.setScale(-1, 1, rect.width() / 2, rect.height() / 2);
        }

        if (sketchBitmap != null && !sketchBitmap.isRecycled()) {

            canvas.drawBitmap(sketchBitmap, flipMatrix, null);
        }

        canvas.restore();
    }

    /**
     * Updates the shared ColorData progress array for one adapter position and rebinds that item;
     * position must be a valid index of that array.
     */
    public void onDownloadStateChanged(int position, DownloadState state) {
        if (state instanceof DownloadState.Started) {
            ColorData.getDownloadProgress()[position] = 0;
            if (colorAdapter != null) {
                colorAdapter.notifyItemChanged(position);
            }
        } else if (state instanceof DownloadState.Progress) {
            // If getProgress returns 0.456, the cast truncates 45.6 to 45.
            ColorData.getDownloadProgress()[position] = (int) (((DownloadState.Progress) state).getProgress() * 100);
            if (colorAdapter != null) {
                colorAdapter.notifyItemChanged(position);
            }
        } else if (state instanceof DownloadState.Completed) {
            ColorData.getDownloadProgress()[position] = 100;
            if (colorAdapter != null) {
                colorAdapter.notifyItemChanged(position);
            }
            // The background is applied only if the finished item is still the selected one, and
            // backgroundImageListener must be set.
            if (colorAdapter != null && colorAdapter.getSelectedPosition() == position) {
                backgroundImageListener.onBackgroundSelected(state.getData().getPath());
            }
        } else if (state instanceof DownloadState.Failed) {

            // A failure leaves the last progress value in place and only rebinds the item.
            if (colorAdapter != null) {
                colorAdapter.notifyItemChanged(position);
            }
        }
    }

    public SketchMode getSketchMode() {
        return sketchMode;
    }

    /**
     * onSketchReady receives the shouldRefresh flag of processSketch. It is true for colour and
     * seek changes and false for mode switches and resets.
     */
    public interface SketchResponseListener {

        void onSketchReady(Boolean shouldRefresh);

        /**
         * Every shown failure path calls setNone right after this.
         */
        void onSketchFailed(String errorMessage);
    }

    public interface BackgroundImageListener {

        /**
         * Receives the path of a completed download from onDownloadStateChanged.
         */
        void onBackgroundSelected(String url);

        /**
         * Called by setNone and when leaving single-background mode.
         */
        void onBackgroundCleared();
    }

    public interface ItemClickListener {

        /**
         * Receives the positions forwarded from the adapter's onItemClicked.
         */
        void onItemClick(int position);
    }
}
