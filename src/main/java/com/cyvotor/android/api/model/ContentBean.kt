/*
 * Groups a content item with its required survey, geolocation settings and required action.
 */
package com.cyvotor.android.api.model

class ContentBean {
    var content: Content? = null
    var requiredSurvey: Survey? = null
    var geoLocationMap: GeoLocationMap? = null
    var actionRequired: ActionRequired? = null
}
