/*
 * Shows a swipeable list of user content items, one page per item, each with a "posted by" line, a
 * title, an HTML description and the author's avatar. The adapter keeps a list of Content that
 * setData replaces and addData appends to. The ViewPager calls instantiateItem to build each page,
 * which inflates and fills a layout, adds it to the container and returns it. Tapping a page opens
 * the detail screen, with the item's id and comment settings passed as extras.
 */
package com.cyvotor.android.home.adapter

import android.app.Activity
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.cyvotor.android.FCApp
import com.cyvotor.android.activity.ActivityDetailActivity
import com.cyvotor.android.api.model.Content
import com.cyvotor.android.helper.CustomLinkMovementMethod
import com.cyvotor.android.helper.HtmlHelper
import com.cyvotor.android.library.R
import de.hdodenhof.circleimageview.CircleImageView

class SimpleUserActivitiesAdapter(private var mActivity: Activity) : PagerAdapter() {

    private val TAG = "SimpleUserActivitiesAdapter"

    /**
     * setData stores the caller's list itself, so later addData calls append to that same list.
     */
    private var mUserContents = ArrayList<Content>()

    override fun getCount(): Int {
        return mUserContents.size
    }

    override fun instantiateItem(collection: ViewGroup, position: Int): Any {
        val userContent = mUserContents[position]

        val inflater = LayoutInflater.from(mActivity)
        val layout = inflater.inflate(R.layout.activity_list_user_item_title_content, collection, false) as ViewGroup

        val usernameTextView = layout.findViewById<TextView>(R.id.userNameTextView)
        val titleTextView = layout.findViewById<TextView>(R.id.titleTextView)
        val descriptionTextView = layout.findViewById<TextView>(R.id.descriptionTextView)
        val userImageView = layout.findViewById<CircleImageView>(R.id.userImageView)

        // Gives the HTML description a link movement method so its links respond to taps.
        descriptionTextView.movementMethod = CustomLinkMovementMethod.getInstance(mActivity)

        usernameTextView.text = String.format(mActivity.getString(R.string.posted_by_user), userContent.author?.username)
        titleTextView.text = userContent.title
        descriptionTextView.text = HtmlHelper.fromHtml(userContent.description)

        FCApp.imageHelper.loadRedirectedImage(userContent.author?.avatar, userImageView, true, true, R.drawable.user_icon)

        layout.setOnClickListener {
            val openActivityDetailIntent = Intent(mActivity, ActivityDetailActivity::class.java)
            // The id is sent as a String extra, so the detail screen has to read it as a String.
            openActivityDetailIntent.putExtra("contentId", userContent.id.toString() + "")
            openActivityDetailIntent.putExtra("isModContent", false)
            openActivityDetailIntent.putExtra("isPostingAttachmentEnabled", userContent.attachToCommentsEnabled)
            openActivityDetailIntent.putExtra("privateCommentsEnabled", userContent.isPrivateCommentsAllowed)
            // Commenting is enabled only when the content is not archived.
            openActivityDetailIntent.putExtra("isCommentingEnabled", !userContent.isArchived)
            openActivityDetailIntent.putExtra("commentsCount", userContent.commentCount)
            mActivity.startActivity(openActivityDetailIntent)
        }
        collection.addView(layout)
        // The returned key is the page view itself, which is why isViewFromObject compares by
        // identity.
        return layout
    }

    /**
     * Removes the page built by instantiateItem, which passed its view as the object.
     */
    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        (container as ViewPager).removeView(`object` as View)
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }

    override fun getItemPosition(`object`: Any): Int {
        // The ViewPager treats every page as gone after notifyDataSetChanged and rebuilds it, so
        // pages already on screen show what setData or addData changed.
        return POSITION_NONE
    }

    fun setData(userContents: ArrayList<Content>) {
        mUserContents = userContents
        notifyDataSetChanged()
    }

    fun addData(userContent: Content) {
        mUserContents.add(userContent)
        notifyDataSetChanged()
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the list.
     */
    fun getData(position: Int): Content {
        return mUserContents[position]
    }

}
