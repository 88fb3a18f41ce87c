/*
 * Shows an editable postal address form and hands its control to UserAddressPresenter, with this
 * activity acting as a passive view. The activity binds each field to a widget in onCreate, then
 * starts the presenter. The presenter fills fields through the setters, reads them back through
 * the getters, and switches between the form and a progress bar. Every accessor goes straight to a
 * widget, so the activity keeps no copy of the text.
 */
package com.cyvotor.android.profile

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.cyvotor.android.base.BaseActivity
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.library.R
import com.cyvotor.android.profile.presenter.UserAddressPresenter
import com.cyvotor.android.profile.view.UserAddressView

class UserAddressActivity : BaseActivity(), UserAddressView {
    lateinit var firstNameEditText: EditText
    lateinit var lastNameEditText: EditText
    lateinit var address1EditText: EditText
    lateinit var address2EditText: EditText
    lateinit var cityEditText: EditText
    lateinit var zipEditText: EditText
    lateinit var stateEditText: EditText
    lateinit var addressLayout: LinearLayout
    lateinit var progressBar: ProgressBar
    /**
     * Built at construction with this activity as its view, before any widget is bound. A
     * presenter call that touches a field before onCreate runs would hit an unset lateinit
     * property and throw.
     */
    var mPresenter: UserAddressPresenter = UserAddressPresenter(this as UserAddressView)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.reward_address)


        firstNameEditText = findViewById<EditText>(R.id.firstNameEditText)
        lastNameEditText = findViewById<EditText>(R.id.lastNameEditText)
        address1EditText = findViewById<EditText>(R.id.address1EditText)
        address2EditText = findViewById<EditText>(R.id.address2EditText)
        cityEditText = findViewById<EditText>(R.id.cityEditText)
        zipEditText = findViewById<EditText>(R.id.zipEditText)
        stateEditText = findViewById<EditText>(R.id.stateEditText)
        addressLayout = findViewById<LinearLayout>(R.id.addressLayout)
        progressBar = findViewById<ProgressBar>(R.id.progressBar)
        // Runs last so the presenter's startup work finds every widget already bound.
        mPresenter.onCreate(savedInstanceState)
    }

    /**
     * Reads the live widget text on each access, so the value reflects what the user typed, not
     * what was last set.
     */
    override var firstName: String
        get() = firstNameEditText.text.toString()
        set(firstName) {
            firstNameEditText.setText(firstName)
        }

    override var lastName: String
        get() = lastNameEditText.text.toString()
        set(lastName) {
            lastNameEditText.setText(lastName)
        }

    override fun setAddress1(address1: String) {
        address1EditText.setText(address1)
    }

    override fun setAddress2(address2: String) {
        address2EditText.setText(address2)
    }

    override var city: String
        get() = cityEditText.text.toString()
        set(city) {
            cityEditText.setText(city)
        }

    override var state: String
        get() = stateEditText.text.toString()
        set(state) {
            stateEditText.setText(state)
        }

    override fun setZipCode(zipCode: String) {
        zipEditText.setText(zipCode)
    }

    override fun setCountry(country: String) {
    }

    override fun setShowProgressBar(show: Boolean) {
        // GONE takes the view out of the layout, so a hidden bar or form takes up no space.
        progressBar.setVisibility(if (show) View.VISIBLE else View.GONE)
    }

    override fun setShowAddressLayout(show: Boolean) {
        addressLayout.setVisibility(if (show) View.VISIBLE else View.GONE)
    }

    override val addressLine1: String get() {
        return address1EditText.text.toString()
    }

    override val addressLine2: String get() {
        return address2EditText.text.toString()
    }

    override val zip: String get() {
        return zipEditText.text.toString()
    }

    override fun getPresenter(): BasePresenter? {
        return mPresenter
    }
}
