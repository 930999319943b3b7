package com.elvalia.segmentationuilib.views.background

/**
 * A background item: the photo's own background (NONE), a plain colour, a picture (a drawable) or the gallery
 * picker. Pro items are locked until purchased.
 */
class Background(val backgroundId: Int, val name: String, val type: Type, val color: Int, val pictureRes: Int = 0, val isPro: Boolean = false) {
    enum class Type { NONE, COLOR, PICTURE, GALLERY }
}

class PutBitmapItem(val background: Background)

class BackgroundItemViewState(val putBitmapItem: PutBitmapItem, val isSelected: Boolean)

/** The items of the list and the picked one. */
class BackgroundSelectionState(val items: List<BackgroundItemViewState>, val selectedIndex: Int)

class SelectedBackgroundEvent(val position: Int)
