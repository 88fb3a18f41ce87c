package com.cyvotor.android.helper

import com.google.i18n.phonenumbers.PhoneNumberUtil

class PhoneHelper {
    companion object {
        fun isInternationalNumberValid(phone: String, countryCode: String) : Boolean {
            val phoneUtil = PhoneNumberUtil.getInstance()
            // parse throws NumberParseException on unparseable input instead of returning false;
            // countryCode is the region used for numbers without a leading +.
            return phoneUtil.isValidNumber(phoneUtil.parse(phone, countryCode))
        }
    }
}
