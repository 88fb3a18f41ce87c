/*
 * Holds account settings from the server: which profile fields are shown or required, terms
 * agreement options and session state.
 */
package com.cyvotor.android.api.model

/**
 * Defines properties for settings of a user account
 */
class AccountSettingsBean {

    /**
     * Only this class can change isAgeIncluded, isPhoneNumberRequired, isGenderIncluded and
     * isPhoneNumberVisible; other code can only read them.
     */
    var isAgeIncluded: Boolean = false
        private set
    var isPhoneNumberRequired: Boolean = false
        private set
    var isAgeRequired: Boolean = false

    /**
     * First name and Last name refer to firstName and lastName in user session.
     */
    var isFirstNameIncluded: Boolean = false
    var isLastNameIncluded: Boolean = false
    var isFirstNameRequired: Boolean = false
    var isLastNameRequired: Boolean = false
    var isGenderIncluded: Boolean = false
        private set
    var isGenderRequired: Boolean = false
    /**
     * Email change starts as allowed, while the other Boolean flags start as false.
     */
    var isChangeEmailAllowed: Boolean = true
    var isChangeUsernameAllowed: Boolean = false

    var isAvatarIncluded: Boolean = false
    var isBirthDayIncluded: Boolean = false
    var isBirthMonthIncluded: Boolean = false

    var isPhoneNumberVisible: Boolean = false
        private set

    var isAgreeToTermsIncluded: Boolean = false
    /**
     * Nullable, so an unset value stays distinct from false.
     */
    var isAgreeToTermsAsCheckbox: Boolean? = null
    var termsLabel: String? = null
    var termsText: String? = null
    var isSessionValidated: Boolean = false
    var user: Author? = null

}
