/*
 * The catalogue is read as the model is made and fills the list and the tabs at once. loadBitmap
 * keeps a cached Single for the mask; each shape click subscribes to it and posts the shape with
 * the mask on the main thread. Every subscription sits in one CompositeDisposable that onCleared
 * clears.
 */
package com.elvalia.imagespirallib

import android.app.Application
import android.graphics.Bitmap
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.elvalia.imagespirallib.bitmap.ShapeBitmapResult
import com.elvalia.imagespirallib.model.ShapeCatalogue
import com.elvalia.imagespirallib.selection.ItemStyle
import com.elvalia.imagespirallib.selection.ItemViewConfiguration
import com.elvalia.imagespirallib.selection.ItemViewState
import com.elvalia.imagespirallib.shape.ShapeLoadResult
import com.elvalia.imagespirallib.state.SelectedItemChangedEvent
import com.elvalia.segmentation.SegmentationStep
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

/**
 * The spiral screen's state: the shape catalogue (list and category tabs), the subject mask of the photo
 * (computed off the main thread), the selected shape and its hue shift.
 */
class SpiralViewModel(application: Application) : AndroidViewModel(application) {

    val spiralData = MutableLiveData<SpiralData>()
    val categoryViewState = MutableLiveData<CategoryViewState>()
    val selectedItemChangedEvent = MutableLiveData<SelectedItemChangedEvent>()
    val shapeLoadState = MutableLiveData<ShapeLoadState>()
    val shapeColorState = MutableLiveData<ShapeColorState>()

    private val disposables = CompositeDisposable()
    /**
     * Null until loadBitmap; clicks before that only change the selection.
     */
    private var mask: Single<Bitmap>? = null

    init {
        val wrapper = ShapeCatalogue.load(application)
        // -1 means nothing is selected yet.
        spiralData.value = SpiralData(wrapper.shapeDataModelList.map { ItemViewState(it) }, -1)
        categoryViewState.value = CategoryViewState(wrapper)
    }

    fun getItemViewConfiguration() = ItemViewConfiguration(
        ItemStyle.SolidColorStyle(ContextCompat.getColor(getApplication(), R.color.color_stroke))
    )

    /** Starts computing the subject mask of [bitmap]; shapes clicked before it is done wait for it. */
    fun loadBitmap(bitmap: Bitmap) {
        val context = getApplication<Application>()
        // cache() runs createMask once on the io scheduler, and every later subscriber gets the
        // same bitmap or error.
        val mask = Single.fromCallable { SegmentationStep.createMask(context, bitmap) }
            .subscribeOn(Schedulers.io())
            .cache()
        this.mask = mask
        // Subscribing here starts the work at once instead of on the first click.
        disposables.add(mask.subscribe({}, { Log.e(TAG, "Segmentation failed", it) }))
    }

    fun onItemClicked(index: Int, itemViewState: ItemViewState) {
        // The selection is posted before the mask is checked, so the list marks the item even
        // without a mask.
        selectedItemChangedEvent.value = SelectedItemChangedEvent(spiralData.value, index, true)
        val shape = itemViewState.shapeDataModel.shape
        val mask = mask ?: return
        // A click during segmentation waits for it; the result comes back on the main thread,
        // where LiveData.value must be set.
        disposables.add(mask.observeOn(AndroidSchedulers.mainThread()).subscribe({
            shapeLoadState.value = ShapeLoadState(
                ShapeLoadState.Loaded(ShapeLoadResult.of(shape, ShapeBitmapResult.Success(it)))
            )
        }, { Log.e(TAG, "Segmentation failed", it) }))
    }

    fun onProgressChanged(progress: Int) {
        // The seek bar value is stored unchanged as the hue shift.
        shapeColorState.value = ShapeColorState(progress)
    }

    override fun onCleared() {
        // Clearing disposes every pending subscription, so no result is posted after the model is
        // gone.
        disposables.clear()
    }

    private companion object {
        const val TAG = "SpiralViewModel"
    }
}
