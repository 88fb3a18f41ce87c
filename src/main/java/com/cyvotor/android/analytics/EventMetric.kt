/*
 * Pairs a metric label with a Double value. The companion factories attach one of three fixed
 * labels, so callers don't spell the labels out.
 */
package com.cyvotor.android.analytics

class EventMetric(val name: String, val value: Double) {

    companion object {
        val TIME_IN_SECONDS = "TIME_IN_SECONDS"
        val TIME_OF_DAY_IN_24HR_FORMAT = "TIME_OF_DAY_IN_24HR_FORMAT"
        val RATING_VALUE = "RATING_VALUE"

        fun getRatingValue(rating: Int): EventMetric {
            // The Int is widened, so a rating of 4 is stored as 4.0.
            return EventMetric(RATING_VALUE, rating.toDouble())
        }
        fun getTimeOfDayIn24Hour(hoursIn24Format: Double): EventMetric {
            return EventMetric(TIME_OF_DAY_IN_24HR_FORMAT, hoursIn24Format)
        }

        fun getTimeElapsedInSeconds(seconds: Double): EventMetric {
            return EventMetric(TIME_IN_SECONDS, seconds)
        }
    }
}
