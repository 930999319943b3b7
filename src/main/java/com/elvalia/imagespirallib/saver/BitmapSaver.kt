/*
 * Builds a PNG of a bitmap in a "Spiral" folder under the shared Pictures directory and returns
 * the written file. The result comes as a LoadResult inside the Single. Any failure, including a
 * null bitmap, becomes an error result rather than a Single error.
 */
package com.elvalia.imagespirallib.saver

import android.content.Context
import android.graphics.Bitmap
import android.os.Environment
import com.elvalia.imagespirallib.LoadResult
import io.reactivex.Single
import java.io.File
import java.io.FileOutputStream

/** Writes a picture as a PNG file into the shared Pictures folder. */
class BitmapSaver(private val context: Context) {

    /**
     * The callable runs only when the Single is subscribed. Each subscription writes a new file.
     */
    fun save(bitmap: Bitmap?): Single<LoadResult<File>> = Single.fromCallable {
        // A null bitmap throws IllegalArgumentException, which onErrorReturn turns into
        // LoadResult.error.
        requireNotNull(bitmap) { "Nothing to save" }
        val folder = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), FOLDER)
        // The result is not checked. If the folder still does not exist, opening the stream throws
        // and that becomes an error result.
        folder.mkdirs()
        val file = File(folder, "spiral_${System.currentTimeMillis()}.png")
        // use closes the stream even when compress throws. PNG is lossless, so the quality of 100
        // has no effect.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        LoadResult.success(file)
    }.onErrorReturn { LoadResult.error(it) }

    private companion object {
        const val FOLDER = "Spiral"
    }
}
