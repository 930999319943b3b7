package com.elvalia.segmentationuilib.views.segmentation.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.elvalia.common.extensions.disposeIfNeeded
import com.elvalia.segmentation.SegmentationStep
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import java.io.File

/** The subject mask's computation. */
sealed class SegmentationDataState {
    object Loading : SegmentationDataState()
    class Success(val mask: Bitmap) : SegmentationDataState()
    class Error(val error: Throwable) : SegmentationDataState()
}

/**
 * Computes the photo's subject mask off the main thread through the segmentation step and keeps it in the cache
 * under the given file name, so that a later load with the same name reads it back instead.
 */
class SegmentationLoader(private val context: Context) {

    val segmentationStateSubject: BehaviorSubject<SegmentationDataState> = BehaviorSubject.create()

    private var disposable: Disposable? = null

    fun load(bitmap: Bitmap, maskFileName: String) {
        disposable.disposeIfNeeded()
        segmentationStateSubject.onNext(SegmentationDataState.Loading)
        disposable = Single.fromCallable { loadMask(bitmap, File(context.cacheDir, "$maskFileName.png")) }
            .subscribeOn(Schedulers.io())
            .subscribe(
                { segmentationStateSubject.onNext(SegmentationDataState.Success(it)) },
                { segmentationStateSubject.onNext(SegmentationDataState.Error(it)) }
            )
    }

    private fun loadMask(bitmap: Bitmap, file: File): Bitmap {
        val kept = BitmapFactory.decodeFile(file.path)
        if (kept != null && kept.width == bitmap.width && kept.height == bitmap.height) return kept
        val mask = SegmentationStep.createMask(context, bitmap)
        file.outputStream().use { mask.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return mask
    }

    fun dispose() = disposable.disposeIfNeeded()
}
