/*
 * Shows one image full screen: onCreate inflates the layout and binds the image view before
 * handing the saved state to its presenter, and showImage loads the given URL into that view
 * through the app's image helper.
 */
package com.cyvotor.android.gallery

import android.os.Bundle
import android.widget.ImageView
import com.cyvotor.android.FCApp
import com.cyvotor.android.base.BaseActivity
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.gallery.presenter.FullImageActivityPresenter
import com.cyvotor.android.gallery.view.FullImageActivityView
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.library.R

class FullImageActivity : BaseActivity(), FullImageActivityView {
    lateinit var fullImageView: ImageView
    var mPresenter = FullImageActivityPresenter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        Logger.i(BASE_TAG, "onCreate()")

        super.onCreate(savedInstanceState)
        setContentView(R.layout.full_image_view)

        fullImageView = findViewById(R.id.fullImageView) as ImageView

        // Runs last so fullImageView is already assigned if the presenter calls showImage straight
        // away; an earlier call would hit an uninitialized lateinit.
        mPresenter.onCreate(savedInstanceState)
    }

    override fun showImage(url: String) {
        FCApp.getImageHelper().loadRedirectedImage(url, fullImageView)
    }

    override fun getPresenter(): BasePresenter? {
        return null
    }
}
