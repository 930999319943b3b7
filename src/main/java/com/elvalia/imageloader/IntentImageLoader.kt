package com.elvalia.imageloader

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.io.File

/**
 * Takes a picker's result: copies the picked picture into the cache, so that it stays readable later, and calls
 * success with imageUri set to the copy. A picture that can't be read leaves imageUri null and calls nothing.
 */
class IntentImageLoader(private val context: Context) {

    var success: (() -> Unit)? = null
    var imageUri: Uri? = null
        private set

    fun onActivityResult(data: Intent) {
        val uri = data.data ?: return
        val file = File(context.cacheDir, "picked_${System.currentTimeMillis()}")
        val copied = try {
            context.contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } }
        } catch (e: Exception) {
            null
        }
        if (copied == null) return
        imageUri = Uri.fromFile(file)
        success?.invoke()
    }
}
