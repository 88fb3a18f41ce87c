package com.cyvotor.android.profile

import android.content.Intent
import android.net.Uri
import android.view.View
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.home.HomeActivity
import com.cyvotor.android.library.R
import com.cyvotor.android.profile.adapter.ProfileAnswersAdapter
import com.cyvotor.android.profile.fragment.ProfileFragment
import com.qualevio.multitenant.AppTest
import com.qualevio.multitenant.LauncherActivity
import com.qualevio.multitenant.TestServer
import com.qualevio.multitenant.next
import com.qualevio.multitenant.signIn
import com.qualevio.multitenant.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Signs [name] in to Home Cooks through the login screens. */
fun homeOf(name: String, password: String): HomeActivity {
    // A new session, not yet confirmed with a code (the host keeps the app's preferences between tests).
    MyPreferences.setVerifiedSession(false)
    return next(signIn(name, password, "Home Cooks"), HomeActivity::class.java)
}

/**
 * Opens the link to [path] of Home Cooks' site on the phone where ann signed in; returns the Home
 * that the link starts, the one with the [extra] flag (the finished login screens, which the host
 * keeps, may start others).
 */
fun openLink(path: String, extra: String): HomeActivity {
    homeOf("ann", "cookies1")
    val link = Intent(Intent.ACTION_VIEW, Uri.parse(TestServer.backend!!.url() + path))
    val launcher = Robolectric.buildActivity(LauncherActivity::class.java, link).setup().get()
    lateinit var home: Intent
    waitUntil {
        generateSequence { shadowOf(launcher).nextStartedActivity }.firstOrNull { it.getBooleanExtra(extra, false) }?.also { home = it } != null
    }
    return Robolectric.buildActivity(HomeActivity::class.java, home).setup().get()
}

/**
 * Signs ann in to Home Cooks and opens Home's Profile tab, once it shows her profile and its
 * questions (only then does its "Edit profile" offer them).
 */
fun openProfile(): ProfileFragment {
    val home = homeOf("ann", "cookies1")
    home.findViewById<View>(R.id.itemProfile).performClick()
    lateinit var profile: ProfileFragment
    waitUntil {
        home.supportFragmentManager.fragments.filterIsInstance<ProfileFragment>().firstOrNull()
            ?.takeIf { it.view != null && it.profileLayout.isShown && it.list.adapter!!.itemCount > 0 }?.also { profile = it } != null
    }
    return profile
}

/** The profile's question rows (question, answer) as its adapter binds them. */
fun rows(profile: ProfileFragment): List<Pair<String, String>> {
    val adapter = profile.list.adapter as ProfileAnswersAdapter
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
