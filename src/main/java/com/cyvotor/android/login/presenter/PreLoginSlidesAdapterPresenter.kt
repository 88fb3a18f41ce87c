/*
 * Builds one onboarding slide page for a given position. It inflates the slide layout, fills the
 * title, description and image from the slide at that position, adds the page to the container and
 * returns it. A ViewHolder looks up the three child views once, right after inflation.
 */
package com.cyvotor.android.login.presenter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.cyvotor.android.library.R

class PreLoginSlidesAdapterPresenter(private val mContext: Context, private val mSlides: ArrayList<PreLoginSlide>) {

    var onButtonClick: OnButtonClick? = null

    /**
     * Position must be a valid index into mSlides, otherwise the list lookup throws
     * IndexOutOfBoundsException.
     */
    fun instantiateItem(collection: ViewGroup, position: Int): Any {
        // Inflate layout
        val inflater = LayoutInflater.from(mContext)
        // Inflated with attachToRoot false so the explicit addView below attaches it exactly once.
        val layout = inflater.inflate(R.layout.onboarding_slide, collection, false) as ViewGroup

        // Build view holder
        val viewHolder = ViewHolder(layout)

        // Set texts
        viewHolder.mDescriptionText.text = mSlides[position].description
        viewHolder.mTitleTextView.text = mSlides[position].title

        // Set image
        viewHolder.mImageView.setImageResource(mSlides[position].mImage)

        // Add view
        collection.addView(layout)

        return layout
    }

    class ViewHolder(val mView: View) {
        var mDescriptionText: TextView = mView.findViewById(R.id.descriptionText)
        var mTitleTextView: TextView = mView.findViewById(R.id.titleText)
        var mImageView: ImageView = mView.findViewById(R.id.imageView)

    }

    interface OnButtonClick {
        fun onClick(isLastPosition: Boolean)
    }

    /**
     * mImage is a drawable resource id handed straight to setImageResource.
     */
    class PreLoginSlide(var title: String? = null, var description: String? = null, var buttonText: String? = null, var mImage: Int) {
    }
}
