/*
 * Tells whether a geo-location check-in applies to content or to a module.
 */
package com.cyvotor.android.api.model

enum class GeoLocationCheckInContentType {
    CONTENT,
    MODULE
}
