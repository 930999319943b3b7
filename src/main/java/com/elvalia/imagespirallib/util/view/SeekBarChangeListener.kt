package com.elvalia.imagespirallib.util.view

import android.widget.SeekBar

/** A seek bar listener that needs only onProgressChanged. */
abstract class SeekBarChangeListener : SeekBar.OnSeekBarChangeListener {
    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
