/*
 * A web container screen with an accept button and a more-info button. Clicks on both, and Back,
 * are passed to GPDRWebContainerPresenter, which takes this activity as its view.
 */
package com.cyvotor.android.web

import android.graphics.Color
import android.os.Bundle
import android.widget.RelativeLayout
import androidx.fragment.app.Fragment
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.library.R
import com.cyvotor.android.web.presenter.GPDRWebContainerPresenter
import com.cyvotor.android.web.view.GPDRWebContainerView

class GPDRWebContainerActivity : WebContainerActivity(), GPDRWebContainerView {

    /**
     * Built with the activity instance, before onCreate has run.
     */
    var mPresenter = GPDRWebContainerPresenter(this)

    override fun getResourceLayout(): Int? {
        return R.layout.gpdr_view
    }

    override fun getWebViewFragment(): Fragment? {
        return webFragment
    }

    lateinit var button : RelativeLayout
    lateinit var moreInfoButton : RelativeLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        button = findViewById(R.id.acceptButton)
        // Color.parseColor throws IllegalArgumentException if the stored theme color is not a
        // valid color string.
        button.setBackgroundColor(Color.parseColor(MyPreferences.getThemeColor()))

        button.setOnClickListener {
            mPresenter.onAcceptGPDR()
        }
        moreInfoButton = findViewById(R.id.moreInfoButton)
        moreInfoButton.setOnClickListener { mPresenter.onMoreInfoClicked() }
    }

    companion object {
        val GPDR_REQUEST_CODE: Int = 52
    }

    /**
     * Back is handed wholly to the presenter. super is not called, so the activity does not finish
     * on its own here.
     */
    override fun onBackPressed() {
        mPresenter.onBackPressed()
    }
}
