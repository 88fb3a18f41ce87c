/*
 * Holds one block of a description: text, button styling and a link, an optional study, survey or
 * file, and time slots, labelled by a DescriptionBlockType.
 */
package com.cyvotor.android.api.model

class DescriptionBlock {
    var text: String? = null
    var buttonTextColor: String? = null
    var buttonColor: String? = null
    var buttonText: String? = null
    var linkUrl: String? = null
    var study: FCXStudy? = null
    var survey: Survey? = null
    var availableTimes: ArrayList<TimeSlot>? = null
    var selectedTimes: ArrayList<TimeSlot>? = null
    var type: DescriptionBlockType? = null
    var file: Attachment? = null
}
