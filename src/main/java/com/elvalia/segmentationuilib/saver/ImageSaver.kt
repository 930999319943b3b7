package com.elvalia.segmentationuilib.saver

import android.content.Context
import android.graphics.Bitmap
import com.elvalia.segmentationuilib.SegmentationBitmapResult
import io.reactivex.Single
import java.io.File

enum class ImageFileExtension(val extension: String, val format: Bitmap.CompressFormat) {
    JPG("jpg", Bitmap.CompressFormat.JPEG)
}

class SavedImage(val filePath: String)

/** Writes bitmaps into the app's cache folder. */
class ImageSaver(private val context: Context) {

    /** A file named by the time of the save; a null bitmap fails. */
    fun saveBitmapToCacheFolder(bitmap: Bitmap?, extension: ImageFileExtension): Single<SegmentationBitmapResult<SavedImage>> =
        Single.fromCallable {
            requireNotNull(bitmap) { "No bitmap to save" }
            val file = File(context.cacheDir, "segmentation_${System.currentTimeMillis()}.${extension.extension}")
            file.outputStream().use { bitmap.compress(extension.format, 95, it) }
            SegmentationBitmapResult.success(SavedImage(file.path))
        }
}
