/*
 * Describes a module that groups Content items, with an optional quick poll, geolocation settings
 * and an activity type. Its computed properties read these fields. isQuickPoll is true whenever
 * quickPoll is non-null. isIssueTracking compares type with ISSUE_TRACKING. Both geolocation
 * checks give false when geoLocationMap is null.
 */
package com.cyvotor.android.api.model

class ContentModulesBean : BaseModel() {
    /**
     * The setter is private, so other classes change id only through setId.
     */
    var id = 0
        private set
    var name: String? = null
    var title: String? = null
    var description: String? = null
    var points: Int? = null
    /**
     * Starts as an empty list, never null.
     */
    var contents: ArrayList<Content> = ArrayList()
    var type: ActivityType? = null
    var contentCount: Int? = null
    var geoLocationMap: GeoLocationMap? = null
    var widgetCover: String? = null
    var quickPoll: QuickPoll? = null
    fun setId(id: Int) {
        this.id = id
    }

    val isGeoLocationLocked: Boolean
        get() = if (geoLocationMap != null && geoLocationMap?.geoLocationLocked!!) {
            true
        } else false
    val isQuickPoll: Boolean
        get() = quickPoll != null
    val isIssueTracking: Boolean
        get() = type == ActivityType.ISSUE_TRACKING
    val isGeoLocationEnabled: Boolean
        get() = if (geoLocationMap != null && geoLocationMap?.geoLocationEnabled!!) {
            true
        } else false
}
