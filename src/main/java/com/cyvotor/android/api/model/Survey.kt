/*
 * One survey with its title, type and link, and flags for whether it was taken, archived or can be
 * retaken.
 */
package com.cyvotor.android.api.model

class Survey {
    var title: String? = null
    var type: SurveyType? = null
    var link: String? = null
    var takenByUser: Boolean = false
    var archived: Boolean = false
    var allowRetake: Boolean = false
}
