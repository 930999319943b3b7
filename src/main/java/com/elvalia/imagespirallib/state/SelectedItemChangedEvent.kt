package com.elvalia.imagespirallib.state

import com.elvalia.imagespirallib.SpiralData

/** A change of the selected shape, applied once. */
class SelectedItemChangedEvent(val spiralData: SpiralData?, val index: Int, val isSmooth: Boolean) {

    private var handled = false

    /** Whether the event was handled before; the first call answers false and marks it handled. */
    fun isHandled(): Boolean {
        val wasHandled = handled
        handled = true
        return wasHandled
    }
}
