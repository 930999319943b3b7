package com.elvalia.imagespirallib.bitmap

import android.graphics.Bitmap

sealed class ShapeBitmapResult {
    /** The subject mask: opaque on the subject, transparent elsewhere. */
    class Success(val shapeBitmap: Bitmap?) : ShapeBitmapResult()
}
