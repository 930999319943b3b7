package com.elvalia.croppylib.data

import android.graphics.Bitmap
import android.net.Uri
import java.io.Serializable
import com.elvalia.aspectratiorecyclerviewlib.aspectratio.model.AspectRatio

data class CropRequest(
    val allowRotate: Boolean,
    val ratios: List<AspectRatio>,
    val cropOriginal: Boolean,
    val useCache: Boolean
) : Serializable

/** imageUri is the cached copy of the crop when the request asks for the cache, else null. */
class CropResult(val imageUri: Uri?, val croppedBitmap: Bitmap)
