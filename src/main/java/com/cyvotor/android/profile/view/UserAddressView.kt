/*
 * Declares the address form. Name, city and state are read-write properties; address lines and zip
 * are read through properties but written through setters; country is write-only.
 */
package com.cyvotor.android.profile.view

import com.cyvotor.android.base.view.BaseView

interface UserAddressView : BaseView {
    var firstName: String
    var lastName: String
    val addressLine1: String
    val addressLine2: String
    var city: String
    var state: String
    val zip: String
    fun setAddress1(address1: String)
    fun setAddress2(address2: String)
    fun setCountry(country: String)
    fun setZipCode(zipCode: String)
    fun setShowAddressLayout(show: Boolean)
    fun setShowProgressBar(show: Boolean)
}
