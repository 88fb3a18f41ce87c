/*
 * Exercises ProfileQuestionsActivity, a pager with one page for each entry in
 * mAdapter.nonAnsweredProfileQuestions. The helpers find a question's page by its question text
 * among the pager's current children, search a page's view tree for a radio button by its label,
 * and press a page's submit button. The tests answer every kind of question via account settings
 * and check that the Profile tab shows the answers. They also open the screen with no extras,
 * where unanswered questions come first, make getProfileQuestions fail through a proxy, and let
 * bob skip everything to get the server's required-fields refusal.
 */
package com.cyvotor.android.profile

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.QualeVioApiEndpoints
import com.cyvotor.android.library.R
import com.cyvotor.android.profile.fragment.ProfileFragment
import com.qualevio.multitenant.AppTest
import com.qualevio.multitenant.next
import com.qualevio.multitenant.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import rx.Observable
import java.io.IOException
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class ProfileQuestionsActivityTest : AppTest() {

    /**
     * Returns the view and all its descendants depth-first, parent before children; for example, a
     * layout holding two buttons gives three views.
     */
    fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: listOf())

    /** The pager's page of question [index], once it is built. */
    fun page(questions: ProfileQuestionsActivity, index: Int): View {
        // The pager's children need not follow question order or include every page, so the page
        // is matched by its question text and waited for until it is built.
        val message = questions.mAdapter.nonAnsweredProfileQuestions[index].message
        lateinit var page: View
        waitUntil {
            (0 until questions.viewPager.childCount).map { questions.viewPager.getChildAt(it) }
                .firstOrNull { it.findViewById<TextView>(R.id.questionTextView).text.toString() == message }?.also { page = it } != null
        }
        return page
    }

    /**
     * first() throws when no radio button has that label, which fails the test.
     */
    fun radio(page: View, text: String) = page.all().filterIsInstance<RadioButton>().first { it.text == text }

    fun submit(questions: ProfileQuestionsActivity, index: Int) = page(questions, index).findViewById<View>(R.id.submitButton).performClick()

    @Test
    fun answersOfEveryKindAreSavedAndComeBackOnTheProfile() {
        val profile = openProfile()
        profile.editProfileButton.performClick()
        val account = next(profile.requireActivity(), AccountSettingsActivity::class.java)
        account.editProfileQuestionsLayout.performClick()
        val questions = next(account, ProfileQuestionsActivity::class.java)
        // Six pages: appliances, oven, one page each for Bread and Pasta under the same frequency
        // question, dinner frequency and favourite dish.
        waitUntil { questions.mAdapter.count == 6 }

        radio(page(questions, 0), "Every day").performClick()
        submit(questions, 0)
        page(questions, 1).findViewById<EditText>(R.id.editText).setText("Risotto")
        submit(questions, 1)
        val choices = page(questions, 2).findViewById<RecyclerView>(R.id.answersListView)
        // Four choice rows; the fourth row has its own checkbox and a text field, which becomes
        // "Other (Pizza oven)" in the answer.
        waitUntil { choices.childCount == 4 }
        choices.all().filterIsInstance<CheckBox>().first { it.text == "Stand mixer" }.performClick()
        choices.getChildAt(3).findViewById<CheckBox>(R.id.checkBox).performClick()
        choices.getChildAt(3).findViewById<EditText>(R.id.editText).setText("Pizza oven")
        submit(questions, 2)
        // The drop-down opens as a dialog when the finger lifts.
        val now = SystemClock.uptimeMillis()
        // A lone ACTION_UP at (0, 0) with down and event time both now; the spinner reacts to the
        // lift.
        page(questions, 3).findViewById<View>(R.id.spinner).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0f, 0f, 0))
        waitUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 1, 1)
        submit(questions, 3)
        radio(page(questions, 4), "Often").performClick()
        submit(questions, 4)
        radio(page(questions, 5), "Never").performClick()
        submit(questions, 5)

        waitUntil { questions.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(questions).resultCode)
        // Home's Profile tab reloads them.
        waitUntil { rows(profile).last().second == "Never" }
        // A multiple-choice answer shows its choices joined by a newline, with the free text in
        // parentheses after "Other".
        assertEquals(listOf("Every day", "Risotto", "Stand mixer\nOther (Pizza oven)", "Electric", "Often", "Never"), rows(profile).map { it.second })
    }

    @Test
    fun inRequiredModeTheUnansweredComeFirstAndTheLastOfThemSubmits() {
        homeOf("ann", "cookies1")
        // Home starts the screen with no extras when the server asks for profile questions.
        val questions = Robolectric.buildActivity(ProfileQuestionsActivity::class.java).setup().get()
        waitUntil { questions.mAdapter.count == 6 }
        // 1015 appears twice because that one question gets a page for each item, Bread and Pasta.
        // ann's four unanswered pages come before her two answered ones, 1011 and 1012.
        assertEquals(listOf(1013, 1014, 1015, 1015, 1011, 1012), questions.mAdapter.nonAnsweredProfileQuestions.map { it.id })

        // Bread's page moves on without an answer; Pasta's Submit waits for one.
        submit(questions, 0)
        // Each of these submits without an answer and still moves on.
        submit(questions, 1)
        submit(questions, 2)
        // Page 3, Pasta, is the last unanswered page, so its button reads Submit rather than
        // moving on.
        assertEquals("Submit", page(questions, 3).findViewById<TextView>(R.id.submitButton).text.toString())
        submit(questions, 3)
        // Submitting Pasta with no answer leaves the screen open.
        assertEquals(false, questions.isFinishing)
        radio(page(questions, 3), "Often").performClick()
        submit(questions, 3)
        waitUntil { questions.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(questions).resultCode)
    }

    @Test
    fun questionsThatCannotLoadTellTheMemberSo() {
        homeOf("ann", "cookies1")
        // the questions' answer is lost on the way; every other call goes through
        val endpoints = QualeVioApi.endpoints
        // A dynamic proxy over the QualeVioApiEndpoints interface: getProfileQuestions returns an
        // Observable that errors, and every other call is forwarded to the saved object. args is
        // null for methods with no parameters, hence the empty array.
        QualeVioApi.endpoints = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(QualeVioApiEndpoints::class.java)) { _, method, args ->
            if (method.name == "getProfileQuestions") Observable.error<Any>(IOException("connection reset")) else method.invoke(endpoints, *(args ?: arrayOf()))
        } as QualeVioApiEndpoints
        // Built with no extras, as Home starts it.
        Robolectric.buildActivity(ProfileQuestionsActivity::class.java).setup()
        // The IOException surfaces as the generic error toast.
        waitUntil { ShadowToast.getTextOfLatestToast() == "Something went wrong. Please try again." }
    }

    @Test
    fun skippingARequiredQuestionIsSentAndTheServerAsksToCompleteIt() {
        homeOf("bob", "garden22")
        val questions = Robolectric.buildActivity(ProfileQuestionsActivity::class.java).setup().get()
        waitUntil { questions.mAdapter.count == 6 }
        (0 until 6).forEach { submit(questions, it) }
        // The screen finishes even though the server refuses the skipped answers; the refusal
        // arrives as a toast.
        waitUntil { questions.isFinishing }
        assertEquals("Please complete all required fields.", ShadowToast.getTextOfLatestToast())
    }
}
