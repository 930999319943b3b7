package com.elvalia.segmentationuilib.views.spiral

import android.app.Application
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.elvalia.segmentationuilib.SegmentationFragmentSavedState
import com.elvalia.segmentationuilib.views.main.model.ItemViewConfiguration
import com.elvalia.segmentationuilib.views.main.model.LoadPayload
import com.elvalia.segmentationuilib.views.main.model.Origin
import com.elvalia.segmentationuilib.views.segmentation.data.SegmentationDataState
import com.elvalia.segmentationuilib.views.segmentation.data.SegmentationLoader
import com.elvalia.segmentationuilib.views.spiral.state.SelectedSpiralItem
import com.elvalia.segmentationuilib.views.spiral.state.SpiralColorEvent
import com.elvalia.segmentationuilib.views.spiral.state.SpiralLoadData
import com.elvalia.segmentationuilib.views.spiral.state.SpiralLoadResultEvent

class SpiralViewModelFactory(
    private val segmentationLoader: SegmentationLoader,
    private val savedState: SegmentationFragmentSavedState,
    private val application: Application
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        ImageSpiralViewModel(segmentationLoader, savedState, application) as T
}

/**
 * The shape list: picking an item loads its layers (none for the empty item) and the hue slider tints the shape.
 * Picks are ignored while the mask is being computed. A saved shape is loaded again with origin NONE.
 */
class ImageSpiralViewModel(
    private val segmentationLoader: SegmentationLoader,
    savedState: SegmentationFragmentSavedState,
    application: Application
) : AndroidViewModel(application) {

    private val shapes = listOf(SpiralShape(0, "None", 0xFFBDBDBD.toInt()))

    private var selectedIndex = -1

    val itemViewConfiguration = ItemViewConfiguration(0xFFFF4081.toInt())

    val spiralItemStateLiveData = MutableLiveData(SpiralItemState(shapes.map { SpiralItemViewState(SpiralItem(it), false) }, -1))
    val selectedSpiralEventLiveData = MutableLiveData<SelectedSpiralEvent>()
    val selectedSpiralItemLiveData = MutableLiveData<SelectedSpiralItem>()
    val spiralItemLoadResultLiveData = MutableLiveData<SpiralLoadResultEvent>()
    val spiralColorChangedIntLiveData = MutableLiveData<SpiralColorEvent>()

    init {
        val saved = shapes.indexOfFirst { it.shapeId == savedState.getShapeId() }
        if (saved >= 0) select(saved, Origin.NONE)
    }

    fun changeSelectedSpiralItem(position: Int, itemViewState: SpiralItemViewState) {
        if (segmentationLoader.segmentationStateSubject.value is SegmentationDataState.Loading) return
        select(position, Origin.ASSET)
    }

    /** Hue 0 leaves the shape's own colours; 1..360 tints it with that hue. */
    fun onHueChange(progress: Int) {
        spiralColorChangedIntLiveData.value = SpiralColorEvent(
            if (progress == 0) null
            else PorterDuffColorFilter(Color.HSVToColor(floatArrayOf(progress.toFloat(), 1f, 1f)), PorterDuff.Mode.SRC_ATOP)
        )
    }

    fun getSelectedShapeName() = shapes.getOrNull(selectedIndex)?.name ?: "None"

    fun isProItemSelected() = shapes.getOrNull(selectedIndex)?.isPro == true

    private fun select(position: Int, origin: Origin) {
        selectedIndex = position
        val shape = shapes[position]
        selectedSpiralEventLiveData.value = SelectedSpiralEvent(position)
        selectedSpiralItemLiveData.value = SelectedSpiralItem(shape)
        spiralItemLoadResultLiveData.value = SpiralLoadResultEvent(SpiralLoadData(null, LoadPayload(origin)))
    }
}
