package com.elvalia.segmentationuilib

import android.app.Application
import android.graphics.Bitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.elvalia.segmentationuilib.util.onboarding.OnBoardType
import com.elvalia.segmentationuilib.views.segmentation.data.SegmentationLoader

/** The editor's mask computation, current tab and the accept state that a pro item changes. */
class SegmentationViewModel(application: Application) : AndroidViewModel(application) {

    private val segmentationLoader = SegmentationLoader(application)

    private val segmentationState = MutableLiveData(actionState(false))
    val segmentationStateLiveData: LiveData<SegmentationActionState> = segmentationState

    var currentSegmentationType = SegmentationType.values()[0]
        private set

    /** The motion tooltip shows until it has been shown once. */
    val showMotionToolTip get() = !OnBoardType.MOTION.isShown(getApplication())

    fun getSegmentationLoader() = segmentationLoader

    fun setCurrentSegmentationType(type: SegmentationType) {
        currentSegmentationType = type
    }

    fun applySegmentationOnBitmap(bitmap: Bitmap, maskFileName: String) = segmentationLoader.load(bitmap, maskFileName)

    /** isPro tells whether any selected item is a pro item; the last selected id does not change the answer. */
    fun processFreeFeature(id: Int?, isPro: Boolean) {
        segmentationState.value = actionState(isPro)
    }

    private fun actionState(isPro: Boolean) = SegmentationActionState(
        isPro,
        getApplication<Application>().getString(if (isPro) R.string.segmentation_complete_pro else R.string.segmentation_complete)
    )

    override fun onCleared() = segmentationLoader.dispose()
}
