package com.elvalia.segmentationuilib.views.background.state

import android.graphics.Bitmap
import com.elvalia.segmentationuilib.views.background.Background
import com.elvalia.segmentationuilib.views.main.model.LoadPayload

/** The picked item, as the list shows it idle with its edit panel. */
class BackgroundItemState(val backgroundId: Int, val editable: Boolean)

/** A loaded background: a colour or a picture, or neither for the photo's own background. */
class BackgroundLoadResult(val backgroundItem: Background, val color: Int?, val bitmap: Bitmap?)

class BackgroundLoadData(val loadResult: BackgroundLoadResult?, val payload: LoadPayload)

class BackgroundLoadResultEvent(val data: BackgroundLoadData)
