package com.elvalia.common.extensions

import android.view.View
import io.reactivex.disposables.Disposable

/** Disposes when not already disposed; a null does nothing. Serves CompositeDisposable too. */
fun Disposable?.disposeIfNeeded() {
    if (this != null && !isDisposed) dispose()
}

fun View.visible() {
    visibility = View.VISIBLE
}
