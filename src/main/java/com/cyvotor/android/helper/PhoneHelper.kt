package com.cyvotor.android.helper

import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil

class PhoneHelper {
    companion object {
        fun isInternationalNumberValid(phone: String, countryCode: String) : Boolean {
            val phoneUtil = PhoneNumberUtil.getInstance()
            // Unparseable input (parse throws NumberParseException) counts as invalid;
            // countryCode is the region used for numbers without a leading +.
            return try {
                phoneUtil.isValidNumber(phoneUtil.parse(phone, countryCode))
            } catch (e: NumberParseException) {
                false
            }
        }
    }
}
