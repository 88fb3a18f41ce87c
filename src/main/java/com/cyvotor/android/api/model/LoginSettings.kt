/*
 * Holds string settings, an optional list and a set of boolean switches. Every field has a
 * default, so an empty instance is valid.
 */
package com.cyvotor.android.api.model

class LoginSettings {

    var description: String? = null

    var recruitmentLink: String? = null

    var recruitmentMessage: String? = null

    var backgroundColor: String? = null

    var buttonColor: String? = null

    var buttonBackgroundColor: String? = null

    var linkColor: String? = null

    var title: String? = null

    var appVersion: String? = null

    /**
     * Null means no list was set, which is different from an empty list.
     */
    var socialSettings: List<String>? = null
    /**
     * Each switch below is false unless a value sets it.
     */
    var isRecruitmentEnabled: Boolean = false

    var isPointsEnabled: Boolean = false
    var rewardsEnabled: Boolean = false
    var pointsHistoryEnabled: Boolean = false
    var rewardsHistoryEnabled: Boolean = false

    var isRememberMeEnabled: Boolean = false
    var issueTrackingEnabled: Boolean = false
}
