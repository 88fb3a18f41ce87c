package com.cyvotor.android.profile

import android.view.View
import com.cyvotor.android.home.HomeActivity
import com.cyvotor.android.library.R
import com.cyvotor.android.profile.adapter.ProfileQuestionsAdapter2
import com.cyvotor.android.profile.fragment.ProfileFragment
import com.qualevio.multitenant.AppTest
import com.qualevio.multitenant.next
import com.qualevio.multitenant.signIn
import com.qualevio.multitenant.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Signs ann in to Home Cooks and opens Home's Profile tab. */
fun openProfile(): ProfileFragment {
    val home = next(signIn("ann", "cookies1", "Home Cooks"), HomeActivity::class.java)
    home.findViewById<View>(R.id.itemProfile).performClick()
    lateinit var profile: ProfileFragment
    waitUntil {
        home.supportFragmentManager.fragments.filterIsInstance<ProfileFragment>().firstOrNull()
            ?.takeIf { it.view != null }?.also { profile = it } != null
    }
    return profile
}

/** The profile's question rows (question, answer) as its adapter binds them. */
fun rows(profile: ProfileFragment): List<Pair<String, String>> {
    val adapter = profile.list.adapter as ProfileQuestionsAdapter2
    return (0 until adapter.itemCount).map {
        val row = adapter.createViewHolder(profile.list, 0).also { holder -> adapter.bindViewHolder(holder, it) }
        row.questionTextView.text.toString() to row.answerTextView.text.toString()
    }
}

@RunWith(RobolectricTestRunner::class)
class ProfileFragmentTest : AppTest() {

    @Test
    fun profileTabShowsTheMembersNameEmailAndProfileAnswers() {
        val profile = openProfile()
        waitUntil { profile.nameTextView.text.toString() == "ann" && profile.list.adapter!!.itemCount == 6 }
        assertEquals("ann@example.com", profile.subTextView.text.toString())
        // Unanswered questions first.
        assertEquals(listOf(
            "Which appliances do you own?" to "--",
            "Which oven do you cook with?" to "--",
            "How often do you make these? \n \nBread" to "--",
            "How often do you make these? \n \nPasta" to "--",
            "How often do you cook dinner at home?" to "A few times a week",
            "What is your favourite dish?" to "Lasagne"), rows(profile))
    }
}
