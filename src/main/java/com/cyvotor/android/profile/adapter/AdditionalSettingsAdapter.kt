/*
 * Shows footer pages as a list of titles and opens a tapped one according to its type. The caller
 * hands pages to setContent, which keeps only INTERNAL, EXTERNAL and OVERLAY entries and refreshes
 * the list. Binding writes each page's title and attaches a click handler. INTERNAL links are
 * resolved against the base URL, EXTERNAL links open as given, and OVERLAY pages show their
 * embedded content, all through WebViewHelper with the held activity.
 */
package com.cyvotor.android.profile.adapter

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.cyvotor.android.api.model.FooterPageBean
import com.cyvotor.android.api.model.FooterPageType
import com.cyvotor.android.helper.URLHelper
import com.cyvotor.android.helper.WebViewHelper
import com.cyvotor.android.library.R

/**
 * Adapter of the settings list.
 *
 */
class AdditionalSettingsAdapter(activity: Activity) : RecyclerView.Adapter<AdditionalSettingsAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        var itemTextView: TextView = itemView.findViewById(R.id.itemTextView)

        var view: View = itemView
    }


    var mActivity: Activity = activity

    var mContent: ArrayList<FooterPageBean> = ArrayList()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // The false flag leaves attaching the row to its parent to RecyclerView itself.
        val view = LayoutInflater.from(mActivity).inflate(R.layout.additional_settings_item, parent, false)
        return ViewHolder(view)    }

    override fun getItemCount(): Int {
        return mContent.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val footerPageBean = mContent[position]
        holder.itemTextView?.text = footerPageBean.title
        // The page stored as the tag is read back by the click handler to pick which way to open
        // it.
        holder.view?.tag = footerPageBean
        holder.view?.setOnClickListener { v ->
            val type = (v.tag as FooterPageBean).type
            when (type) {
                FooterPageType.INTERNAL -> WebViewHelper.showLightWebsite(mActivity, URLHelper.constructUrlFromBaseUrl(footerPageBean.url))
                FooterPageType.EXTERNAL -> WebViewHelper.showLightWebsite(mActivity, footerPageBean.url)
                FooterPageType.OVERLAY -> WebViewHelper.showEmbedView(mActivity, footerPageBean.content)
                else -> {}
            }
        }
    }

    /**
     * Appends instead of replacing, so a second call keeps the earlier pages and a page passed
     * twice shows twice.
     */
    fun setContent(content: ArrayList<FooterPageBean>) {
        content.forEach { bean ->
            if (bean.type == FooterPageType.EXTERNAL || bean.type == FooterPageType.OVERLAY || bean.type == FooterPageType.INTERNAL)
                mContent += bean
        }
        notifyDataSetChanged()
    }
}
