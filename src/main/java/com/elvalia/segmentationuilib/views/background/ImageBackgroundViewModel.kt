/*
 * Supplies the background view model through a factory that passes in the shared
 * SegmentationLoader and the saved state. The view model keeps a fixed catalogue and the picked
 * index. Every pick goes through select, which publishes the position, the item state and a load
 * result. The gallery item raises backgroundEventLiveData on click instead of selecting. The
 * screen opens the picker and calls consumeBackgroundEvent, and the crop later arrives through
 * addCroppedImageToForeground.
 */
package com.elvalia.segmentationuilib.views.background

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.elvalia.imageloader.BitmapDecoder
import com.elvalia.segmentationuilib.R
import com.elvalia.segmentationuilib.SegmentationFragmentSavedState
import com.elvalia.segmentationuilib.views.background.state.BackgroundItemState
import com.elvalia.segmentationuilib.views.background.state.BackgroundLoadData
import com.elvalia.segmentationuilib.views.background.state.BackgroundLoadResult
import com.elvalia.segmentationuilib.views.background.state.BackgroundLoadResultEvent
import com.elvalia.segmentationuilib.views.main.model.ItemViewConfiguration
import com.elvalia.segmentationuilib.views.main.model.LoadPayload
import com.elvalia.segmentationuilib.views.main.model.Origin
import com.elvalia.segmentationuilib.views.segmentation.data.SegmentationDataState
import com.elvalia.segmentationuilib.views.segmentation.data.SegmentationLoader

/**
 * Returns an ImageBackgroundViewModel for any requested class. The cast is unchecked, so asking
 * for another class fails at the caller with a ClassCastException.
 */
class BackgroundViewModelFactory(
    private val segmentationLoader: SegmentationLoader,
    private val savedState: SegmentationFragmentSavedState,
    private val application: Application
) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        ImageBackgroundViewModel(segmentationLoader, savedState, application) as T
}

/**
 * The background list: picking an item loads it (a colour, a placeholder picture, or none for the photo's own
 * background); the gallery item asks the screen to open the picker, whose cropped picture becomes the background.
 * Picks are ignored while the mask is being computed. A saved background is loaded again with origin NONE.
 */
class ImageBackgroundViewModel(
    private val segmentationLoader: SegmentationLoader,
    savedState: SegmentationFragmentSavedState,
    application: Application
) : AndroidViewModel(application) {

    /**
     * List positions are the positions select receives, and backgroundId is what the saved state
     * stores. Sun and Leaf draw a drawable over their colour; Leaf and Gold are pro.
     */
    private val backgrounds = listOf(
        Background(0, "None", Background.Type.NONE, 0xFFBDBDBD.toInt()),
        Background(1, "Gallery", Background.Type.GALLERY, 0xFF616161.toInt()),
        Background(2, "White", Background.Type.COLOR, 0xFFFFFFFF.toInt()),
        Background(3, "Black", Background.Type.COLOR, 0xFF000000.toInt()),
        Background(4, "Blue", Background.Type.COLOR, 0xFF1E88E5.toInt()),
        Background(5, "Sun", Background.Type.PICTURE, 0xFF90CAF9.toInt(), R.drawable.segmentation_background_sun),
        Background(6, "Leaf", Background.Type.PICTURE, 0xFFFFF59D.toInt(), R.drawable.segmentation_background_leaf, true),
        Background(7, "Gold", Background.Type.COLOR, 0xFFFFC107.toInt(), isPro = true)
    )

    /**
     * Stays -1 until the first pick. With -1, getOrNull gives the name "None" and a pro answer of
     * false.
     */
    private var selectedIndex = -1

    val itemViewConfiguration = ItemViewConfiguration(0xFFFF4081.toInt())

    /**
     * Starts with every item unselected. select never replaces this state, so the highlight comes
     * from selectedBackgroundEventLiveData.
     */
    val backgroundItemStateLiveData = MutableLiveData(
        BackgroundSelectionState(backgrounds.map { BackgroundItemViewState(PutBitmapItem(it), false) }, -1)
    )
    val selectedBackgroundEventLiveData = MutableLiveData<SelectedBackgroundEvent>()
    val selectedBackgroundItemLiveData = MutableLiveData<BackgroundItemState>()
    val backgroundItemLoadResultLiveData = MutableLiveData<BackgroundLoadResultEvent>()

    /** True asks the screen to open the gallery picker. */
    val backgroundEventLiveData = MutableLiveData<Boolean>()

    init {
        // An absent or unknown saved id gives -1, and nothing is selected.
        val saved = backgrounds.indexOfFirst { it.backgroundId == savedState.getBackgroundId() }
        if (saved >= 0 && backgrounds[saved].type != Background.Type.GALLERY) {
            // Restores use Origin NONE, clicks use ASSET, and crops use GALLERY.
            select(saved, Origin.NONE, null)
        } else if (saved >= 0) {
            // A saved gallery background comes back from the cropped URI, decoded with a size
            // argument of 1200. A null decode selects nothing.
            BitmapDecoder.decodeBitmap(savedState.getCroppedImageUri(), 1200)?.let { select(saved, Origin.NONE, it) }
        }
    }

    fun changeSelectedBackgroundItem(position: Int, itemViewState: BackgroundItemViewState) {
        // Clicks made while the mask is loading are dropped with no change.
        if (segmentationLoader.segmentationStateSubject.value is SegmentationDataState.Loading) return
        if (itemViewState.putBitmapItem.background.type == Background.Type.GALLERY) {
            // Only requests the picker; the selection happens later in
            // addCroppedImageToForeground.
            backgroundEventLiveData.value = true
        } else {
            select(position, Origin.ASSET, null)
        }
    }

    fun consumeBackgroundEvent() {
        backgroundEventLiveData.value = false
    }

    /** The cropped gallery picture becomes the background. */
    fun addCroppedImageToForeground(bitmap: Bitmap) {
        // The gallery item is found by type (position 1 in this catalogue), so the crop is
        // published under that item.
        select(backgrounds.indexOfFirst { it.type == Background.Type.GALLERY }, Origin.GALLERY, bitmap)
    }

    fun getSelectedBackgroundName() = backgrounds.getOrNull(selectedIndex)?.name ?: "None"

    /**
     * Feeds the pro check; with nothing picked it answers false.
     */
    fun isProItemSelected() = backgrounds.getOrNull(selectedIndex)?.isPro == true

    private fun select(position: Int, origin: Origin, picked: Bitmap?) {
        // Set before publishing, so observers that read getSelectedBackgroundName or
        // isProItemSelected during dispatch already see the new pick.
        selectedIndex = position
        val background = backgrounds[position]
        selectedBackgroundEventLiveData.value = SelectedBackgroundEvent(position)
        // The edit panel opens for every type except NONE.
        selectedBackgroundItemLiveData.value = BackgroundItemState(background.backgroundId, background.type != Background.Type.NONE)
        val result = when (background.type) {
            // A null result keeps the photo's own background.
            Background.Type.NONE -> null
            Background.Type.COLOR -> BackgroundLoadResult(background, background.color, null)
            Background.Type.PICTURE -> BackgroundLoadResult(background, null, picture(background))
            // Both callers that reach this case pass a bitmap: the decoded saved crop or the
            // picker's crop.
            Background.Type.GALLERY -> BackgroundLoadResult(background, null, picked)
        }
        backgroundItemLoadResultLiveData.value = BackgroundLoadResultEvent(BackgroundLoadData(result, LoadPayload(origin)))
    }

    /** The placeholder picture: its shape drawn on the item's colour. */
    private fun picture(background: Background): Bitmap {
        // A 512 px square. The drawable bounds 96..416 give a centred 320 px box with 96 px
        // margins.
        val bitmap = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(background.color)
        // A missing drawable leaves only the item's colour.
        ContextCompat.getDrawable(getApplication(), background.pictureRes)?.apply { setBounds(96, 96, 416, 416) }?.draw(canvas)
        return bitmap
    }
}
