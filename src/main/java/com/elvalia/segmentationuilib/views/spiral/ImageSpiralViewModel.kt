/*
 * SpiralViewModelFactory builds the view model with the shared segmentation loader and the saved
 * state. The view model keeps the shape list and the picked index. On each pick it publishes, in
 * order, the list state, the selection event and the picked item, and then the layer load result
 * once the layers have loaded. The hue slider's value comes in through onHueChange and goes out as
 * a colour filter on its own LiveData.
 */
package com.elvalia.segmentationuilib.views.spiral

import android.app.Application
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.elvalia.common.extensions.disposeIfNeeded
import com.elvalia.imagespirallib.bitmap.ShapeBitmapResult
import com.elvalia.imagespirallib.model.ShapeCatalogue
import com.elvalia.imagespirallib.shape.ShapeLoadResult
import com.elvalia.imagespirallib.spiralview.layer.LayerFactory
import com.elvalia.imagespirallib.spiralview.layer.RectShapeLoader
import com.elvalia.imagespirallib.spiralview.layer.SpiralLoader
import com.elvalia.segmentationuilib.SegmentationFragmentSavedState
import com.elvalia.segmentationuilib.views.main.model.ItemViewConfiguration
import com.elvalia.segmentationuilib.views.main.model.LoadPayload
import com.elvalia.segmentationuilib.views.main.model.Origin
import com.elvalia.segmentationuilib.views.segmentation.data.SegmentationDataState
import com.elvalia.segmentationuilib.views.segmentation.data.SegmentationLoader
import com.elvalia.segmentationuilib.views.spiral.state.SelectedSpiralItem
import com.elvalia.segmentationuilib.views.spiral.state.SpiralColorEvent
import com.elvalia.segmentationuilib.views.spiral.state.SpiralLoadData
import com.elvalia.segmentationuilib.views.spiral.state.SpiralLoadResult
import com.elvalia.segmentationuilib.views.spiral.state.SpiralLoadResultEvent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Returns an ImageSpiralViewModel whatever class is asked for. The cast is unchecked, so asking
 * for another class fails only where the result is used as that class.
 */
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
 * The shape list: the empty item, then the spiral editor's catalogue (item id: its place in the list). Picking an
 * item loads its layers off the main thread with the spiral editor's loaders (none for the empty item); a load
 * still running for an earlier pick is dropped. The hue slider tints the shape. Picks are ignored while the mask
 * is being computed. A saved shape is loaded again with origin NONE.
 */
class ImageSpiralViewModel(
    private val segmentationLoader: SegmentationLoader,
    savedState: SegmentationFragmentSavedState,
    application: Application
) : AndroidViewModel(application) {

    /**
     * Catalogue entry i gets id i + 1, so every id equals the item's list position, with the empty
     * item at 0. A missing colorHex falls back to a fixed colour. Color.parseColor throws
     * IllegalArgumentException for a string it cannot parse, which happens while the view model is
     * being built.
     */
    private val shapes = listOf(SpiralShape(0, "None", 0xFFBDBDBD.toInt())) +
        ShapeCatalogue.load(application).shapeDataModelList.mapIndexed { i, model ->
            val color = model.shape.colorHex?.let { Color.parseColor(it) } ?: 0xFF9E9E9E.toInt()
            SpiralShape(i + 1, model.shape.id, color, model.shape.isPro, model.shape)
        }

    private val spiralLoader = SpiralLoader(application)
    /**
     * The running layer load, disposed before each new load and when the view model is cleared.
     */
    private var loading: Disposable? = null

    /**
     * -1 until something is picked; the name is then "None" and the pro check is false.
     */
    private var selectedIndex = -1

    val itemViewConfiguration = ItemViewConfiguration(0xFFFF4081.toInt())

    /**
     * Every item's isSelected flag is false and stays false, because select reuses this list. The
     * pick is carried only by selectedIndex.
     */
    val spiralItemStateLiveData = MutableLiveData(SpiralItemState(shapes.map { SpiralItemViewState(SpiralItem(it), false) }, -1))
    val selectedSpiralEventLiveData = MutableLiveData<SelectedSpiralEvent>()
    val selectedSpiralItemLiveData = MutableLiveData<SelectedSpiralItem>()
    val spiralItemLoadResultLiveData = MutableLiveData<SpiralLoadResultEvent>()
    val spiralColorChangedIntLiveData = MutableLiveData<SpiralColorEvent>()

    init {
        // Matching by shapeId finds the position because ids equal positions. An unknown saved id
        // leaves nothing picked.
        val saved = shapes.indexOfFirst { it.shapeId == savedState.getShapeId() }
        if (saved >= 0) select(saved, Origin.NONE)
    }

    fun changeSelectedSpiralItem(position: Int, itemViewState: SpiralItemViewState) {
        // A null state, before any mask load, does not block picks, and neither do Success or
        // Error.
        if (segmentationLoader.segmentationStateSubject.value is SegmentationDataState.Loading) return
        select(position, Origin.ASSET)
    }

    /** Hue 0 leaves the shape's own colours; 1..360 tints it with that hue. */
    fun onHueChange(progress: Int) {
        // Example: progress 120 gives the colour HSV (120, 1, 1), which SRC_ATOP paints only where
        // the shape has alpha.
        spiralColorChangedIntLiveData.value = SpiralColorEvent(
            if (progress == 0) null
            else PorterDuffColorFilter(Color.HSVToColor(floatArrayOf(progress.toFloat(), 1f, 1f)), PorterDuff.Mode.SRC_ATOP)
        )
    }

    fun getSelectedShapeName() = shapes.getOrNull(selectedIndex)?.name ?: "None"

    fun isProItemSelected() = shapes.getOrNull(selectedIndex)?.isPro == true

    private fun select(position: Int, origin: Origin) {
        selectedIndex = position
        // position must be a valid index into shapes; otherwise this throws.
        val shape = shapes[position]
        spiralItemStateLiveData.value = SpiralItemState(spiralItemStateLiveData.value!!.items, position)
        selectedSpiralEventLiveData.value = SelectedSpiralEvent(position)
        selectedSpiralItemLiveData.value = SelectedSpiralItem(shape)
        // The earlier load is dropped before the new one starts, so a slow earlier shape cannot
        // deliver after a later pick.
        loading.disposeIfNeeded()
        val loadResult = shape.shape?.let { ShapeLoadResult.of(it, ShapeBitmapResult.Success(null)) }
        val layers = when (loadResult) {
            // The empty item has no shape, so its null result is published at once, on the
            // caller's thread.
            null -> return loaded(null, origin)
            is ShapeLoadResult.Spiral -> spiralLoader.load(loadResult)
            is ShapeLoadResult.Layer -> LayerFactory().load(loadResult)
            is ShapeLoadResult.Rect -> RectShapeLoader().load(loadResult)
        }
        // Layers load on an io thread and are delivered on the main thread, where LiveData.value
        // may be set.
        loading = layers.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe { result ->
            result.error?.let { Log.e("ImageSpiralViewModel", "Shape ${shape.name} not loaded", it) }
            // An error is only logged; the result is still published with whatever data came back.
            loaded(SpiralLoadResult(shape, result.data), origin)
        }
    }

    private fun loaded(result: SpiralLoadResult?, origin: Origin) {
        spiralItemLoadResultLiveData.value = SpiralLoadResultEvent(SpiralLoadData(result, LoadPayload(origin)))
    }

    override fun onCleared() = loading.disposeIfNeeded()
}
