package com.elvalia.segmentationuilib

/** Names the library's R values that its sub-packages read (kotlinc here sees R only from this package). */
object SegmentationResourceIds {
    object Id {
        val segmentationTabContainer = R.id.segmentationTabContainer
        val segmentationView = R.id.segmentationView
        val tooltipView = R.id.tooltipView
        val acceptButton = R.id.acceptButton
        val saveButton = R.id.saveButton
        val cancelButton = R.id.cancelButton
        val layoutMainLoading = R.id.layoutMainLoading
        val proBadge = R.id.proBadge
    }

    object Drawable {
        val backgroundSun = R.drawable.segmentation_background_sun
        val backgroundLeaf = R.drawable.segmentation_background_leaf
    }

    object Strings {
        val tooltipMotion = R.string.segmentation_tooltip_motion
        val tooltipBackground = R.string.segmentation_tooltip_background
    }
}
