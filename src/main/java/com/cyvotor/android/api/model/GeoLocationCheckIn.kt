package com.cyvotor.android.api.model

/**
 * checkinResult defaults to false, so a response without it reads as a failed check-in.
 */
class GeoLocationCheckIn : BaseModel() {
    var geoLocationMap: GeoLocationMap? = null
    /**
     * True if the check in could be done successfully
     */
    var checkinResult: Boolean = false
}
