package com.elvalia.imageloader

import android.graphics.Bitmap
import android.net.Uri
import shared.features.bitmap.BitmapLoader

object BitmapDecoder {

    /** Decodes a file uri, sampled to at most maxSize px on the long side; null when it can't. */
    @JvmStatic
    fun decodeBitmap(uri: Uri?, maxSize: Int): Bitmap? = BitmapLoader.load(uri?.path, maxSize)
}
