package com.cyvotor.android.api.model

/**
 * Both flags default to false, so a map with no values set reads as disabled and unlocked.
 */
class GeoLocationMap {
    /**
     * True if geo location is enabled for this map
     */
    var geoLocationEnabled: Boolean = false
    /**
     * The preview text
     */
    var geoLocationPreviewText: String? = null
    /**
     * True if the location is locked
     */
    var geoLocationLocked: Boolean = false
    /**
     * The unlocked location
     */
    var unlockedLocation: String? = null
}
