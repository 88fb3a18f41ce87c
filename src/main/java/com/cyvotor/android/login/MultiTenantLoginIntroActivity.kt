/*
 * Offers a choice between magic-link and manual sign-in, passing both clicks, plus onCreate,
 * onStop and onActivityResult, to MultiTenantIntroPresenter. The presenter is created with this
 * view during construction. The magic hat image, which the presenter reads through
 * getMagicHatIcon, is found before the presenter's onCreate runs.
 */
package com.cyvotor.android.login

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout

import com.cyvotor.android.base.BaseActivity
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.library.R
import com.cyvotor.android.login.presenter.MultiTenantIntroPresenter
import com.cyvotor.android.login.view.MultiTenantAppIntroView

class MultiTenantLoginIntroActivity : BaseActivity(), MultiTenantAppIntroView {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_container_app_intro)

        magicLinkLayout = findViewById(R.id.magicLinkLayout)
        magicLinkLayout?.setOnClickListener {
            mPresenter.onMagicLinkLayoutClicked()
        }
        findViewById<View>(R.id.signInManuallyLayout).setOnClickListener {
            mPresenter.onSignInManuallyLayout()
        }

        magicHat = findViewById(R.id.magicHat)
        setActionBarColor(Color.BLACK)
        mPresenter.onCreate(savedInstanceState)
    }

    override fun onStop() {
        super.onStop()
        mPresenter.onStop()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        mPresenter.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Declared after the methods but set at construction, so it exists before onCreate uses it.
     */
    var mPresenter: MultiTenantIntroPresenter = MultiTenantIntroPresenter(this)

    var magicHat: ImageView? = null

    var magicLinkLayout: RelativeLayout? = null

    /**
     * Null until onCreate has found the view.
     */
    override fun getMagicHatIcon(): ImageView? {
        return magicHat
    }

    override fun getPresenter(): BasePresenter = mPresenter
}
