/*
 * Supplies a fresh fragment for each position in a pager whose page count is the fragments value.
 * The first page is explore and the last two are notifications and more. Position 1 is rewards
 * only when there are more than four pages, and every other position is profile. Page titles are
 * always empty.
 */
package com.cyvotor.android.home.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.cyvotor.android.home.fragment.ExploreFragment
import com.cyvotor.android.more.fragment.MoreFragment
import com.cyvotor.android.notifications.NotificationsFragment
import com.cyvotor.android.profile.fragment.ProfileFragment
import com.cyvotor.android.rewards.RewardsFragment
import org.jetbrains.anko.bundleOf

/**
 * fm must be non-null or construction throws.
 */
class ExploreFragmentsAdapter(fm: FragmentManager?, val fragments: Int) : FragmentPagerAdapter(fm!!) {

    override fun getItem(position: Int): Fragment {
        // Branch order decides overlaps. With fragments = 5, positions 0 to 4 give explore,
        // rewards, profile, notifications, more. With 4 they give explore, profile, notifications,
        // more. With 2, position 0 stays explore because the first branch wins.
        when {
            position == 0 -> return ExploreFragment::class.java.newInstance().apply {
                arguments = bundleOf()
            }
            position == fragments - 2 -> return NotificationsFragment::class.java.newInstance().apply {
                arguments = bundleOf()
            }
            position == fragments - 1 -> return MoreFragment::class.java.newInstance().apply {
                arguments = bundleOf()
            }
            fragments > 4 && position == 1 -> return RewardsFragment::class.java.newInstance().apply {
                arguments = bundleOf("userName" to "Rewards - Not Implemented Yet")
            }
            else -> return ProfileFragment::class.java.newInstance().apply {
                arguments = bundleOf("userName" to "Profile - Not Implemented Yet")
            }
        }

    }

    override fun getCount(): Int {
        return fragments
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return ""
    }
}
