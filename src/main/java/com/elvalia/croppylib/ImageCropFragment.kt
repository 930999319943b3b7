/*
 * The shown picture lives in one bitmap field: showImage replaces it and updates the ImageView
 * that carries this fragment as its tag. Rotate replaces it too, and Crop reads it. The
 * CropRequest comes from the arguments that newInstance sets. The listeners are set by the host
 * and are not saved, so after recreation they are null until set again. The picture itself
 * survives as a PNG in the cache, written in onSaveInstanceState and decoded in onCreate.
 */
package com.elvalia.croppylib

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.elvalia.aspectratiorecyclerviewlib.aspectratio.model.AspectRatio
import com.elvalia.croppylib.data.CropRequest
import com.elvalia.croppylib.data.CropResult
import java.io.File

/**
 * Shows a picture with Rotate (when allowed), Cancel and Crop. Crop cuts the largest centred part of the
 * request's first ratio (the whole picture for ASPECT_FREE) and reports it; a missing picture reports an error.
 */
class ImageCropFragment : Fragment() {

    /**
     * Null until showImage or a restore supplies a picture; Rotate and Crop then do nothing except
     * report the error.
     */
    private var bitmap: Bitmap? = null
    private var resultListener: ((CropResult) -> Unit)? = null
    private var cancelListener: (() -> Unit)? = null
    private var errorListener: ((Throwable) -> Unit)? = null

    companion object {
        private const val KEY_CROP_REQUEST = "KEY_CROP_REQUEST"
        private const val KEY_IMAGE_PATH = "KEY_IMAGE_PATH"

        fun newInstance(cropRequest: CropRequest) = ImageCropFragment().apply {
            arguments = Bundle().apply { putSerializable(KEY_CROP_REQUEST, cropRequest) }
        }
    }

    /**
     * Read from the arguments on each access; requireArguments throws for a fragment not made
     * through newInstance.
     */
    private val cropRequest get() = requireArguments().getSerializable(KEY_CROP_REQUEST) as CropRequest

    /**
     * Before the view exists, only the field changes, and onCreateView shows it later.
     */
    fun showImage(bitmap: Bitmap?) {
        this.bitmap = bitmap
        (view?.findViewWithTag<ImageView>(this))?.setImageBitmap(bitmap)
    }

    fun setResultListener(listener: (CropResult) -> Unit) { resultListener = listener }
    fun setCancelListener(listener: () -> Unit) { cancelListener = listener }
    fun setErrorListener(listener: (Throwable) -> Unit) { errorListener = listener }

    /** The shown picture is kept in the cache across recreation. */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the cached file is gone, decodeFile gives null and the fragment starts with no
        // picture.
        savedInstanceState?.getString(KEY_IMAGE_PATH)?.let { bitmap = BitmapFactory.decodeFile(it) }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val shown = bitmap ?: return
        // A fixed name, so each save overwrites the last.
        val file = File(requireContext().cacheDir, "crop_source.png")
        file.outputStream().use { shown.compress(Bitmap.CompressFormat.PNG, 100, it) }
        outState.putString(KEY_IMAGE_PATH, file.path)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        // The tag lets showImage find this view without keeping a field.
        val image = ImageView(context).apply { tag = this@ImageCropFragment; setImageBitmap(bitmap) }
        val buttons = LinearLayout(context)
        fun button(text: String, onClick: () -> Unit) = buttons.addView(
            Button(context).apply { this.text = text; setOnClickListener { onClick() } },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        )
        // Each press turns the picture 90 degrees clockwise into a new bitmap with width and
        // height swapped.
        if (cropRequest.allowRotate) button("Rotate") {
            bitmap?.let { showImage(Bitmap.createBitmap(it, 0, 0, it.width, it.height, Matrix().apply { postRotate(90f) }, true)) }
        }
        button("Cancel") { cancelListener?.invoke() }
        button("Crop") { crop() }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(0xFF000000.toInt())
            // Being clickable, the root takes touches that would otherwise reach views beneath the
            // fragment.
            isClickable = true
            addView(image, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(buttons)
        }
    }

    private fun crop() {
        // The trailing Unit makes this a plain return whether or not an error listener is set.
        val source = bitmap ?: return errorListener?.invoke(IllegalStateException("No image to crop")) ?: Unit
        try {
            // Only the first ratio counts, and an empty list means free.
            val ratio = cropRequest.ratios.firstOrNull() ?: AspectRatio.ASPECT_FREE
            var width = source.width
            var height = source.height
            if (ratio != AspectRatio.ASPECT_FREE) {
                // For a 1000x800 picture at 16:9, width = min(1000, 1422) = 1000 and height =
                // min(800, 562) = 562; at 4:5, width = min(1000, 640) = 640 and height = 800.
                width = minOf(source.width, (source.height * ratio.widthRatio / ratio.heightRatio).toInt())
                height = minOf(source.height, (width * ratio.heightRatio / ratio.widthRatio).toInt())
            }
            // Half of the leftover on each axis centres the cut, e.g. (1000-640)/2 = 180 from the
            // left for 4:5.
            val cropped = Bitmap.createBitmap(source, (source.width - width) / 2, (source.height - height) / 2, width, height)
            var uri: Uri? = null
            if (cropRequest.useCache) {
                // The timestamp gives each crop its own file.
                val file = File(requireContext().cacheDir, "crop_${System.currentTimeMillis()}.jpg")
                file.outputStream().use { cropped.compress(Bitmap.CompressFormat.JPEG, 95, it) }
                uri = Uri.fromFile(file)
            }
            resultListener?.invoke(CropResult(uri, cropped))
        } catch (e: Exception) {
            // Failures from cutting or writing the picture go to the error listener instead of
            // escaping the click.
            errorListener?.invoke(e)
        }
    }
}
