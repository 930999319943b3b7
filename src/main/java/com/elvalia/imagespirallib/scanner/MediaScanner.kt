package com.elvalia.imagespirallib.scanner

import android.content.Context
import android.media.MediaScannerConnection
import java.io.File

/** Hands a new file to the media scanner, so the gallery shows it. */
class MediaScanner(context: Context, file: File) {
    init {
        MediaScannerConnection.scanFile(context, arrayOf(file.absolutePath), null, null)
    }
}
