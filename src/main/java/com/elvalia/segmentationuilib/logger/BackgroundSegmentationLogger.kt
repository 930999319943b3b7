/*
 * Sends analytics events for the segmentation editor. It logs spiral and background use by id, tab
 * selection, and the settings at accept as one text value.
 */
package com.elvalia.segmentationuilib.logger

import net.elvalia.analyticslib.Analytics

/** The editor's settings at accept. */
data class SegmentationModuleSettings(
    val selectedSpiral: String,
    val selectedBackground: String,
    val motionDensity: Int,
    val motionAlpha: Int,
    val blurLevel: Int,
    val spiralSaturation: Int,
    val backgroundSaturation: Int
)

/** Logs the editor's use through the analytics service. */
object BackgroundSegmentationLogger {

    fun logSpiralUseScene(id: String) = Analytics.log(Analytics.Event("segmentation_spiral_use", id))

    fun logBackgroundUseScene(id: String) = Analytics.log(Analytics.Event("segmentation_background_use", id))

    fun logSelectSegmentTab(tab: String) = Analytics.log(Analytics.Event("segmentation_select_tab", tab))

    /**
     * The value is the data class's toString, such as
     * SegmentationModuleSettings(selectedSpiral=..., ...), so renaming a property changes the
     * logged text.
     */
    fun logModuleSettings(settings: SegmentationModuleSettings) =
        Analytics.log(Analytics.Event("segmentation_settings", settings.toString()))
}
