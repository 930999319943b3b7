package com.elvalia.segmentationuilib.views.main.model

/** Where a load comes from: NONE for a restored or initial item, else the asset or the gallery. */
enum class Origin { NONE, ASSET, GALLERY }

/** What came with a load besides its result. */
class LoadPayload(val origin: Origin)

/** How the item lists draw: the stroke colour of the selected item. */
class ItemViewConfiguration(val selectedColor: Int)
