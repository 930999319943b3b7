package com.elvalia.segmentationuilib

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import com.elvalia.segmentationuilib.views.segmentation.data.SegmentationDataState
import java.io.Serializable
import shared.features.purchase.PurchaseStatus

/** The editor's tabs, in their order. */
enum class SegmentationType { SPIRAL, BACKGROUND, MOTION, BLUR }

/** The tabs that the editor includes. */
data class SegmentationTabConfig(val types: List<SegmentationType>) : Serializable {
    companion object {
        fun default() = SegmentationTabConfig(SegmentationType.values().toList())
    }
}

/** What the editor hands its host: the result at the photo's size and the mask it was made with. */
class SegmentationResult(val bitmap: Bitmap?, val maskBitmap: Bitmap?)

class SegmentationViewState(val tabConfig: SegmentationTabConfig, val type: SegmentationType)

class SegmentationTabState(val type: SegmentationType)

enum class SegmentationViewTouchingState { TOUCH, IDLE }

/** The result render's state: segmenting while the result bitmap is being made. */
class LayoutSegmentationState(val result: SegmentationBitmapResult<Bitmap>?) {
    val isSegmenting get() = result?.isLoading == true
}

/** The mask computation's state: the loading area shows while it runs. */
class LoadingAreaState(val state: SegmentationDataState?) {
    val isLoading get() = state is SegmentationDataState.Loading

    companion object {
        fun empty() = LoadingAreaState(null)
    }
}

/**
 * The accept and save buttons' state. A selected pro item stops the apply with a message unless purchases
 * answer paid; completeText is what save reports.
 */
class SegmentationActionState(val isProSelected: Boolean, val completeText: String) {

    /** Returns true when the apply has to stop. */
    fun handleApplyClick(context: Context): Boolean {
        if (!isProSelected || PurchaseStatus.isAdFree(context)) return false
        Toast.makeText(context, R.string.segmentation_pro_message, Toast.LENGTH_SHORT).show()
        return true
    }
}
