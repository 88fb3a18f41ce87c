/*
 * Shows the user's profile screen: the avatar, name, a subtitle holding the email, age, gender and
 * a list of answered profile questions. ProfileFragment is the view for both ProfilePresenter and
 * ProfileQuestionsPresenter, which push data back through its setters and its adapter. It also
 * listens on the Otto bus for profile image and profile info update events. onCreateView binds
 * every widget before either presenter's onCreate runs, so any setter those presenters call from
 * there finds its lateinit fields already assigned.
 */
package com.cyvotor.android.profile.fragment

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.cyvotor.android.FCApp
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.ProfileQuestionsBean
import com.cyvotor.android.base.BaseActivity
import com.cyvotor.android.base.fragment.BaseFragment
import com.cyvotor.android.events.HomeViewChangedEvent
import com.cyvotor.android.events.ProfileImageUpdated
import com.cyvotor.android.events.ProfileInfoUpdated
import com.cyvotor.android.helper.BusProvider
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.library.R
import com.cyvotor.android.profile.adapter.ProfileAnswersAdapter
import com.cyvotor.android.profile.presenter.ProfilePresenter
import com.cyvotor.android.profile.presenter.ProfileQuestionsPresenter
import com.cyvotor.android.profile.view.ProfileQuestionsView
import com.cyvotor.android.profile.view.ProfileView
import com.squareup.otto.Subscribe
import com.wang.avi.AVLoadingIndicatorView

import de.hdodenhof.circleimageview.CircleImageView

import java.util.ArrayList

class ProfileFragment : BaseFragment(), ProfileView, ProfileQuestionsView {

    lateinit var profileLayout: LinearLayout
    var TAG = "ProfileFragment"
    lateinit var profileImageView: CircleImageView
    lateinit var nameTextView: TextView
    lateinit var subTextView: TextView
    lateinit var editProfileButton: Button
    lateinit var list: RecyclerView
    lateinit var progressBar: AVLoadingIndicatorView
    lateinit var genderLayout: LinearLayout
    lateinit var ageLayout: LinearLayout
    lateinit var ageTextView: TextView
    lateinit var genderTextView: TextView
    lateinit var settingsImageView: ImageView

    /**
     * Both presenters are built once per fragment instance, at field initialisation, with the
     * fragment itself as their view; retainInstance keeps these same presenters across activity
     * recreation.
     */
    var mPresenter = ProfilePresenter(this)
    var mProfileQuestionPresenter = ProfileQuestionsPresenter(this)
    /**
     * Nullable because the adapter only exists once onCreateView has run; the null-safe calls in
     * onLoadedQuestions and addProfileData drop data that arrives earlier.
     */
    var mAdapter: ProfileAnswersAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        super.onCreateView(inflater, container, savedInstanceState)
        var mView = inflater.inflate(
            R.layout.fragment_profile, container, false
        )
        nameTextView = mView.findViewById(R.id.nameTextView)
        subTextView = mView.findViewById(R.id.subTextView)
        editProfileButton = mView.findViewById(R.id.editProfileButton)
        profileImageView = mView.findViewById(R.id.profileImageView)
        list = mView.findViewById(R.id.list)
        progressBar = mView.findViewById(R.id.progressBar)
        profileLayout = mView.findViewById(R.id.profileLayout)
        genderLayout = mView.findViewById(R.id.genderLayout)
        ageLayout = mView.findViewById(R.id.ageLayout)
        ageTextView = mView.findViewById(R.id.ageTextView)
        genderTextView = mView.findViewById(R.id.genderTextView)
        settingsImageView = mView.findViewById(R.id.settingsImageView)
        editProfileButton = mView.findViewById(R.id.editProfileButton)

        editProfileButton.setOnClickListener {
            mPresenter.onEditProfileButtonClicked()
        }
        settingsImageView.setOnClickListener {
            mPresenter.onSettingsClicked()
        }
        // The fragment instance survives configuration changes, but onCreateView still runs again
        // each time, so the widgets are rebound to the new layout.
        retainInstance = true
        mPresenter.onCreate()
        mProfileQuestionPresenter.setEditProfileView(this)
        // savedInstanceState is null on the first creation and is passed through unchanged.
        mProfileQuestionPresenter.onCreate(savedInstanceState)
        mAdapter = ProfileAnswersAdapter(requireActivity())
        list.adapter = mAdapter
        // Registration happens here and unregistration happens in onDestroy, so the @Subscribe
        // handlers below receive events only between those two points.
        BusProvider.register(this)

        // Posted after register, so other subscribers learn that the home view has changed once
        // this screen is listening.
        BusProvider.post(HomeViewChangedEvent())

        return mView
    }

    override fun onDestroy() {
        super.onDestroy()
        BusProvider.unregister(this)
    }

    override fun setName(name: String) {
        nameTextView.setText(name)
    }

    override fun setEmail(email: String) {
        subTextView.setText(email)
    }

    override fun setImageProfile(imageUri: String) {
        FCApp.imageHelper.loadRedirectedImage(imageUri, profileImageView, true, false)
    }

    /**
     * Loading starts 2000 ms later on the view's message queue; a null uri is ignored, leaving the
     * current avatar in place.
     */
    override fun setImageProfile(imageUri: Uri?) {
        profileImageView.postDelayed({
            imageUri?.let { FCApp.imageHelper.loadImage(it, profileImageView) }
        }, 2000)
    }

    override fun setShowEditProfileQuestion(show: Boolean) {
        // Only stores the flag on the presenter; nothing on screen changes here.
        mPresenter.showProfileQuestions = show
    }

    override fun setActionBarImage(resource: Int) {
        var drawable = ContextCompat.getDrawable(baseActivity, resource)
        // Color.parseColor throws IllegalArgumentException if MyPreferences.themeColor is not a
        // colour string it can parse.
        drawable?.setColorFilter(Color.parseColor(MyPreferences.themeColor), PorterDuff.Mode.SRC_ATOP)
    }

    override fun setActionBarImageOnClickListener(listener: View.OnClickListener) {
    }

    /**
     * requireActivity throws IllegalStateException while the fragment is not attached to an
     * activity.
     */
    override val fragmentActivity: Activity get() {
        return requireActivity()
    }

    override fun setShowLoading(show: Boolean) {
        // GONE removes the view from layout entirely, rather than leaving blank space as INVISIBLE
        // would; the other visibility setters follow the same rule.
        progressBar.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setShowProfileLayout(show: Boolean) {
        profileLayout.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun onLoadedQuestions(questions: ArrayList<ProfileQuestionsBean>) {
        mAdapter?.setContent(questions)
    }

    /**
     * This callback and the title, colour, action bar, dialog, error and navigation callbacks
     * below have empty bodies, so presenter calls to them have no visible effect on this screen.
     */
    override fun onCompletedQuestions(questionsAndAnswers: List<Map<String, String>>) {
    }

    override val baseActivity: BaseActivity get() {
        // The host activity must be a BaseActivity; the cast throws when it is another type, or
        // when the fragment is detached and activity is null.
        return activity as BaseActivity
    }

    override fun setTextTitle(text: String) {

    }

    override fun setTextColor(color: Int) {
    }

    override fun setShowActionBar(show: Boolean) {
    }

    override fun showAlertDialogWithDismiss(title: String, message: String) {
    }

    override fun showAlertDialogWithDismiss(
        title: String,
        message: String,
        listener: DialogInterface.OnClickListener,
        negativeText: String?
    ) {
    }

    override fun showAlertDialogWithTwoOptions(
        title: String?,
        message: String,
        positiveText: String,
        negativeText: String,
        positivelistener: DialogInterface.OnClickListener,
        negativelistener: DialogInterface.OnClickListener
    ) {
    }

    override fun showAlertDialogWithTwoOptions(
        message: String,
        positiveText: String,
        negativeText: String,
        positivelistener: DialogInterface.OnClickListener,
        negativelistener: DialogInterface.OnClickListener
    ) {
    }

    override fun onApiError(message: String?) {
    }

    override fun navigateToActivity(intent: Intent) {
    }

    override fun addProfileData(profileData: ArrayList<ProfileQuestionsBean>) {
        mAdapter?.addProfileData(profileData)
    }

    /**
     * This screen has no question pager, so callers always receive null.
     */
    override val questionsViewPager: ViewPager? get() {
        return null
    }

    override fun setShowGenderLayout(show: Boolean) {
        genderLayout.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setShowAgeLayout(show: Boolean) {
        ageLayout.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun setAge(age: String) {
        ageTextView.setText(age)
    }

    override fun setGender(gender: String) {
        genderTextView.setText(gender)
    }

    override val answeredQuestions: List<ProfileQuestionsBean> get() {
        // Throws NullPointerException when the questions presenter has no answered list, so
        // callers must read this only after the questions have loaded.
        return mProfileQuestionPresenter.answeredQuestions!!
    }

    override fun setAvatarBorderColor(color: Int) {
        // Sets the colour of the ring drawn around the circular avatar.
        profileImageView.borderColor = color
    }

    /**
     * Otto chooses the handler by the event's parameter type and calls it only while this fragment
     * is registered.
     */
    @Subscribe
    fun onProfileImageUpdated(event: ProfileImageUpdated) {
        // Only the uri's path is logged, and only for diagnosis.
        Logger.i(TAG, String.format("onProfileImageUpdated: uri %s", event.imageUri.path))
        setImageProfile(event.imageUri)
    }

    @Subscribe
    fun onProfileInfoUpdated(event: ProfileInfoUpdated) {
        Logger.i(TAG, "updateProfileInfo")
        // The profile update and the question reload start only after blockingLogin returns.
        QualeVioApi.blockingLogin()
        // When the event carries no user, the presenter update is skipped, but the questions are
        // still reloaded on the next line.
        event.user?.run {
            mPresenter.updateProfileInfo(this)
        }
        mProfileQuestionPresenter.loadQuestions()
    }

}
