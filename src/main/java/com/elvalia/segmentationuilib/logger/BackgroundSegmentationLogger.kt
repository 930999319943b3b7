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

/** One analytics event: a name and its parameters. */
data class SegmentationEvent(val name: String, val params: Map<String, Any>)

/** Logs the editor's use through the analytics service. */
object BackgroundSegmentationLogger {

    fun logSpiralUseScene(id: String) = Analytics.log(SegmentationEvent("spiral_use_scene", mapOf("id" to id)))

    fun logBackgroundUseScene(id: String) = Analytics.log(SegmentationEvent("background_use_scene", mapOf("id" to id)))

    fun logSelectSegmentTab(tab: String) = Analytics.log(SegmentationEvent("select_segment_tab", mapOf("tab" to tab)))

    fun logModuleSettings(settings: SegmentationModuleSettings) = Analytics.log(
        SegmentationEvent(
            "segmentation_settings", mapOf(
                "spiral" to settings.selectedSpiral, "background" to settings.selectedBackground,
                "motion_density" to settings.motionDensity, "motion_alpha" to settings.motionAlpha,
                "blur" to settings.blurLevel, "spiral_saturation" to settings.spiralSaturation,
                "background_saturation" to settings.backgroundSaturation
            )
        )
    )
}
