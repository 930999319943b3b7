package com.elvalia.imagespirallib.permission

import android.Manifest
import android.app.Activity
import androidx.core.app.ActivityCompat

object PermissionHelper {
    /** Asks for the storage permission; the answer goes to the activity's onRequestPermissionsResult. */
    fun requestPermission(activity: Activity, requestCode: Int) {
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), requestCode)
    }
}
