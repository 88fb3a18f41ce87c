/*
 * Exposes the TimeSlot passed to the constructor as the mutable property availableTime.
 */
package com.cyvotor.android.events

import com.cyvotor.android.api.model.TimeSlot

class SelectedSessionDateEvent(timeSlot: TimeSlot) {

    var availableTime: TimeSlot = timeSlot
}
