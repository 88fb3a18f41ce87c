/*
 * Computes the great-circle distance between two points given in degrees, using the spherical law
 * of cosines. It returns statute miles unless unit is "K" (kilometres) or "N" (nautical miles).
 */
package com.cyvotor.android.helper

object DistanceUtils {

    fun distance(lat1: Float, lon1: Float, lat2: Float, lon2: Float, unit: String): Double {
        val theta = lon1 - lon2
        var dist = Math.sin(deg2rad(lat1.toDouble())) * Math.sin(deg2rad(lat2.toDouble())) + Math.cos(deg2rad(lat1.toDouble())) * Math.cos(deg2rad(lat2.toDouble())) * Math.cos(deg2rad(theta.toDouble()))
        // Clamping stops rounding drift from pushing acos outside its domain, which would give NaN
        // for identical points.
        dist = Math.acos(dist.coerceIn(-1.0, 1.0))
        dist = rad2deg(dist)
        dist = dist * 60.0 * 1.1515
        when (unit) {
            "K" -> dist *= 1.609344
            "N" -> dist *= 0.8684
        }

        return dist
    }

    private fun deg2rad(deg: Double): Double {
        return deg * Math.PI / 180.0
    }

    private fun rad2deg(rad: Double): Double {
        return rad * 180 / Math.PI
    }

}
