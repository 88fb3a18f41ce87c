/*
 * Shows the check-your-email screen and hands both of its clicks to
 * MultiTenantCheckEmailPresenter: the sign-in-manually text calls onBackClicked and the email
 * button calls onEmailButtonClicked. The listeners are set before the presenter's onCreate runs.
 */
package com.cyvotor.android.login

import android.os.Bundle
import android.view.View

import com.cyvotor.android.base.BaseActivity
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.library.R
import com.cyvotor.android.login.presenter.MultiTenantCheckEmailPresenter
import com.cyvotor.android.login.view.MultiTenantAppCheckEmailView

class MultiTenantCheckEmailActivity : BaseActivity(), MultiTenantAppCheckEmailView {

    var mPresenter: MultiTenantCheckEmailPresenter = MultiTenantCheckEmailPresenter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container_check_email)

        findViewById<View>(R.id.signInManuallyText).setOnClickListener {
            mPresenter.onBackClicked()
        }

        findViewById<View>(R.id.emailButton).setOnClickListener {
            mPresenter.onEmailButtonClicked()
        }

        mPresenter.onCreate(savedInstanceState)
    }

    /**
     * Returns null even though mPresenter exists, so the base class is given no presenter here.
     */
    override fun getPresenter(): BasePresenter? = null
}
