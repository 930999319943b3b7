/*
 * Builds the spiral screen's analytics events, each carrying the id it is given.
 */
package com.elvalia.imagespirallib.analytics

import net.elvalia.analyticslib.Analytics

object AnalyticsEvents {
    fun spiralShown(id: String) = Analytics.Event("spiral_shown", id)

    fun spiralSelected(id: String) = Analytics.Event("spiral_selected", id)
}
