/*
 * Runs a login screen whose mode comes from the LoginType restored from the saved bundle:
 * single-tenant password login, a multi-tenant username lookup, password login against a chosen
 * community, and passwordless magic-link email. onCreateChild wires the action-bar "next" button
 * and the keyboard's next action to one of three entry points. preLoginCommunities looks up the
 * communities for the typed email, onLoginClicked posts credentials, and preLogin loads login
 * settings and the theme. Community lookups either hand off to another login activity or send a
 * magic-link email through sendAuthEmail, while successful password logins store credentials,
 * community and API URL in MyPreferences before going home. loginType, community, username and the
 * cached preLogin response are shared by these asynchronous callbacks, and child activities
 * started for a result finish this screen through onActivityResult.
 */
package com.cyvotor.android.login.presenter

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import android.widget.Toast

import com.cyvotor.android.FCApp
import com.cyvotor.android.analytics.EventDetails
import com.cyvotor.android.analytics.EventName
import com.cyvotor.android.analytics.EventProperty
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.ApiResponse
import com.cyvotor.android.api.model.Author
import com.cyvotor.android.api.model.CommunitiesWrapper
import com.cyvotor.android.api.model.Community
import com.cyvotor.android.api.model.Login
import com.cyvotor.android.api.model.PreLogin
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.events.FailedLoginEvent
import com.cyvotor.android.events.ForceShutDownActivity
import com.cyvotor.android.events.PostLoginCommunitiesEvent
import com.cyvotor.android.events.PostSwitchCommunityLoginEvent
import com.cyvotor.android.helper.APIStringsHelper
import com.cyvotor.android.helper.BusProvider
import com.cyvotor.android.helper.ConfigHelper
import com.cyvotor.android.helper.DateHelper
import com.cyvotor.android.helper.JsonHelper
import com.cyvotor.android.helper.KeyboardHelper
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.helper.UserHelper
import com.cyvotor.android.helper.WebViewHelper
import com.cyvotor.android.home.HomeActivity
import com.cyvotor.android.library.R
import com.cyvotor.android.login.LoginType
import com.cyvotor.android.login.MultiTenantCheckEmailActivity
import com.cyvotor.android.login.MultiTenantForgotPasswordActivity
import com.cyvotor.android.login.MultiTenantMultipleCommunitiesActivity
import com.cyvotor.android.login.MultiTenantPasswordLoginAppActivity
import com.cyvotor.android.login.SingleTenantForgotPasswordActivity
import com.cyvotor.android.login.view.LoginView
import com.cyvotor.android.push.DeleteTokenService
import com.cyvotor.android.push.PushNotificationHelper
import com.google.gson.GsonBuilder

import org.jetbrains.anko.imageResource

import java.util.Date

class LoginPresenter constructor(view: LoginView) : BasePresenter(view) {

    /**
     * Tag passed to every Logger call in this presenter.
     */
    val TAG = "LoginPresenter"

    /**
     * Picks which branch of onCreateChild runs and how later callbacks route. It is restored from
     * the bundle and rewritten by preLoginCommunities and postLoginCommunities.
     */
    var loginType: LoginType? = null
    /**
     * Community restored from the bundle's JSON. When it has a baseUrl, preLogin and
     * onLoginClicked call that base URL instead of the default endpoints.
     */
    var community: Community? = null
    /**
     * Set only when preLogin succeeds. onLoginClicked checks it so login settings are loaded
     * before a login response is processed.
     */
    var calledPreLogin = false
    /**
     * Data from the last successful preLogin call. It is read for the recruitment flag,
     * recruitment link and link color, and handed to UserHelper after a login.
     */
    var preLogin: PreLogin? = null
    /**
     * Email or user name for the multi-tenant flows, taken from the edit text or restored from the
     * bundle. sendAuthEmail requires it to be non-null.
     */
    var username: String? = null
    /**
     * Stops postLoginCommunities from starting a second auth email while a request is in flight.
     */
    var isSendingEmail = false
    var sendingMagicLink = false

    /**
     * The view kept with its LoginView type, so the presenter can reach its widgets and its base
     * activity.
     */
    var mView: LoginView = view

    companion object {
        /**
         * Request code for activities started for a result here. onActivityResult treats RESULT_OK
         * under this code as a finished login.
         */
        val CHECK_EMAIL_CODE = 1076
    }

    override fun onReadOnlyAccess() {
    }

    /**
     * Restores state, styles the action bar, then picks a mode. The checks run in order, so
     * switching community is handled even for a logged-in user, while every later mode sends a
     * logged-in user straight home.
     */
    override fun onCreateChild(savedInstance: Bundle?) {

        Logger.i(TAG, "onCreateChild")

        username = savedInstance?.getString("username")
        var typeStr = savedInstance?.getString("loginType") //possible null value.
        if (typeStr != null) {
            // valueOf throws IllegalArgumentException if the stored string is not the name of a
            // LoginType constant.
            loginType = LoginType.valueOf(typeStr)
        }
        var communityStr = savedInstance?.getString("community") //possible null value
        if (communityStr != null) {
            community = JsonHelper.fromJson(communityStr, Community::class.java)
        }

        setActionBarColor(Color.WHITE)
        setShowActionBar(true)
        setActionBarTitleColor(Color.DKGRAY)
        setShowRightActionBarTitle(true)
        setRightActionBarTitle(mView.baseActivity.getString(R.string.next))
        setActionBarBackButtonColor(Color.DKGRAY)

        // When switching community, the password is posted with the stored email.
        // switchingCommunity=true lets onPostPasswordLogin flag the switch tooltip.
        if (loginType == LoginType.SELECT_COMMUNITY_TO_SWITCH) {
            setRightActionBarTitleOnClickListener({
                onLoginClicked(MyPreferences.email, mView.loginEditText?.text.toString(), true)
            })
            val passwordHint = String.format(mView.baseActivity.getString(R.string.enter_password_for_community), community?.name)
            mView.setPasswordHintText(passwordHint)
        } else if (UserHelper.isUserLoggedIn()) { // Check to see if the user is already logged and if so go to that screen.
            goHome()
        } else if (loginType == LoginType.MULTI_TENANT_MAGIC_LINK) {
            if (MyPreferences.multiTenantEmail != null) {
                mView.loginEditText?.setText(MyPreferences.multiTenantEmail, TextView.BufferType.EDITABLE)
            }

            setRightActionBarTitleOnClickListener({
                username = mView.loginEditText?.text.toString()
                preLoginCommunities(true)
            })

            mView.loginEditText?.setOnEditorActionListener(object: TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    if (actionId == EditorInfo.IME_ACTION_NEXT) {
                        username = mView.loginEditText?.text.toString()
                        preLoginCommunities(true)
                        return true
                    }

                    return false
                }

            })
        } else if (loginType == LoginType.MULTI_TENANT_PASSWORD_ONE_COMMUNITY || loginType == LoginType.MULTI_TENANT_PASSWORD_MULTIPLE_COMMUNITIES) {
            setRightActionBarTitleOnClickListener({
                onLoginClicked(username, mView.loginEditText?.text.toString())
            })
            val passwordHint = String.format(mView.baseActivity.getString(R.string.enter_password_for_community), MyPreferences.getMultitenantCommunity())
            mView.setPasswordHintText(passwordHint)
            mView.loginEditText?.setOnEditorActionListener(object: TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    if (actionId == EditorInfo.IME_ACTION_NEXT) {
                        onLoginClicked(username, mView.loginEditText?.text.toString())
                        return true
                    }

                    return false
                }

            })
        } else if (loginType == LoginType.MULTI_TENANT_USERNAME) {
            if (MyPreferences.multiTenantEmail != null) {
                mView.loginEditText?.setText(MyPreferences.multiTenantEmail, TextView.BufferType.EDITABLE)
            }

            setRightActionBarTitleOnClickListener({
                preLoginCommunities()
            })

            mView.loginEditText?.setOnEditorActionListener(object: TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    if (actionId == EditorInfo.IME_ACTION_NEXT) {
                        preLoginCommunities()
                        return true
                    }

                    return false
                }

            })
        } else if (loginType == LoginType.MULTI_TENANT_MAGIC_LINK_MULTIPLE_COMMUNITIES) {
            setEnableRightActionBarButton(false)
            setRightActionBarTitle("")
        } else {
            setShowActionBar(false)
            preLogin(true) {}
        }
    }

    /**
     * Fetches login settings from the community's base URL if it has one, else from the default
     * endpoints. On success it caches the data, applies the theme color and runs
     * functionToCallAfter. With animateUI false only the callback runs, which lets onLoginClicked
     * chain onto it. On error only the loading state is reset and the callback never runs.
     */
    private fun preLogin(animateUI: Boolean, functionToCallAfter: () -> Unit) {

        setLoadingButton(true)

        val api = QualeVioApi.run {
            if (community?.baseUrl != null) {
                QualeVioApi.getQualeVioEndpoints(community!!.baseUrl!!).preLogin()
            } else {
                QualeVioApi.endpoints.preLogin()
            }
        }

        api.subscribe({ response ->
            calledPreLogin = true
            preLogin = response.data
            Logger.i(TAG, "preLogin: " + response.data?.loginSettings?.linkColor)
            // The color is parsed from MyPreferences.themeColor, not from this response.
            mView.setUIColor(Color.parseColor(MyPreferences.themeColor))

            if (animateUI) {
                mView.setShowProgressBar(false)
                // The !! operators throw if loginSettings or isRecruitmentEnabled is null in the
                // response.
                mView.setShowNotMember(preLogin?.loginSettings!!.isRecruitmentEnabled!!)
                setLoadingButton(false)
                mView.animateLogin()
            }

            functionToCallAfter()
        }) { error ->

            if (animateUI) {
                // The animated path leaves the progress bar as it is, while the chained path also
                // hides it.
                setLoadingButton(false)
            } else {
                mView.setShowProgressBar(false)
                setLoadingButton(false)
            }

            val runtimeException = java.lang.RuntimeException()
        }
    }

    /**
     * The button stays disabled while its loading indicator shows, and is re-enabled when loading
     * ends.
     */
    private fun setLoadingButton(loading: Boolean) {
        mView.setEnableButton(!loading)
        mView.setShowButtonLoading(loading)
    }

    /**
     * Stores the user's identity and password in MyPreferences. user.username must be non-null or
     * !! throws. If a community is set, it is also saved with this email and password.
     */
    private fun saveUserCredentials(user: Author, password: String) {
        // Default saving of the user credentials.
        MyPreferences.saveUserName(user.username!!)
        user.firstName?.let {
            // Save the user's name to preferences
            MyPreferences.saveName(it)
        }

        user.email?.let {
            MyPreferences.saveEmail(it)
        }

        community?.let {
            it.email = user.email
            it.password = password
            MyPreferences.addSavedCommunity(it)
        }

        MyPreferences.savePassword(password)
        MyPreferences.saveUserId(user.id.toString())

        // analyticsManager is nullable, so profile storing and event logging are skipped when it
        // is absent.
        FCApp.analyticsManager?.storeUserProfile(user)

        FCApp.analyticsManager?.logEvent(EventDetails(EventName.USER_LOGGED_IN))

        MyPreferences.saveLastLoginDate(Date())
    }

    /**
     * Posts ForceShutDownActivity on the bus before starting HomeActivity. It then resets the
     * login count, sets RESULT_OK and finishes, so a caller waiting for a result also sees
     * success.
     */
    private fun goHome() {
        Logger.i(TAG, "goHome")
        BusProvider.getInstance().post(ForceShutDownActivity())

        MyPreferences.resetNumberOfNumberOfLogins()

        var intent = Intent(mView.baseActivity, HomeActivity::class.java)
        intent.putExtra("isComingFromLogin", true)
        mView.baseActivity.startActivity(intent)
        mView.baseActivity.setResult(Activity.RESULT_OK)
        mView.baseActivity.finish()
    }

    /**
     * Rejects null or empty values with an alert before any network call. For example, email "a@b"
     * with password "" returns false.
     */
    private fun validateLogin(email: String?, password: String?): Boolean {
        if (email == null || password == null || email.isEmpty() || password.isEmpty()) {
            val dialogTitle = mView.baseActivity.getString(R.string.dialog_alert_title)
            val dialogText = mView.baseActivity.getString(R.string.username_password_must_be_filled)
            mView.showAlertDialogWithDismiss(dialogTitle, dialogText)
            return false
        }
        return true
    }

    /**
     * Requests a magic-link email for username from the configured base URL. FCApp.mDeviceId and
     * username must be non-null. INVALID_EMAIL and INVALID_NAME errors show the email-not-found
     * dialog and stop. Every other response, including other errors, goes to onPostLoginMagicLink,
     * which handles them.
     */
    private fun sendAuthEmail(communityId: Int?, callPreLogin: Boolean = true) {
        Logger.i(TAG, "sendAuthEmail: communityId: " + communityId)
        isSendingEmail = true
        mView.setShowProgressBar(true)
        val deviceId = FCApp.mDeviceId
        val email = username!!
        val api = QualeVioApi.run {
            QualeVioApi.getQualeVioEndpoints(ConfigHelper.getBaseUrl()).generatePreAuth(deviceId!!, email, communityId?.toString())
        }
        api.subscribe({ response ->
            isSendingEmail = false
            if (response.error && response.errorMessage != null) {
                if (response.errorMessage!!.contains("INVALID_EMAIL")) {
                    mView.setShowProgressBar(false)
                    showInvalidEmailError()
                    return@subscribe
                } else if (response.errorMessage!!.contains("INVALID_NAME")) {
                    mView.setShowProgressBar(false)
                    showInvalidEmailError()
                    return@subscribe
                }
            }
            // The email is remembered so magic-link and username modes can prefill the field next
            // time.
            MyPreferences.saveMultiTenantEmail(username)
            onPostLoginMagicLink(response, deviceId!!, email, callPreLogin)
            isSendingEmail = false
        }) { error ->
            isSendingEmail = false
            mView.setShowProgressBar(false)
        }
    }

    /**
     * Acts only in the two magic-link modes. Errors other than
     * PASSWORDLESS_LOGIN_MULTIPLE_COMMUNITIES show a readable alert. Otherwise one community leads
     * to the check-email screen, more than one opens the picker in magic-link multiple mode, and a
     * response with no data also goes to the check-email screen.
     */
    private fun onPostLoginMagicLink(response: ApiResponse<CommunitiesWrapper>, deviceId: String, email: String, callPreLogin: Boolean = true) {
        loginType?.let {
            if (it == LoginType.MULTI_TENANT_MAGIC_LINK || loginType == LoginType.MULTI_TENANT_MAGIC_LINK_MULTIPLE_COMMUNITIES) {
                if (response.error && !response.errorMessage.equals("PASSWORDLESS_LOGIN_MULTIPLE_COMMUNITIES")) {
                    mView.baseActivity.showAlertDialogWithDismiss(mView.baseActivity.getString(R.string.dialog_alert_title), APIStringsHelper.apiErrorToReadable(response.errorMessage!!))
                } else {
                    MyPreferences.saveUserName(email)
                    // A multiple-communities error still carries the community list.
                    if (response.error || response.data != null) {
                        // For example, a list of 3 opens the picker. An empty list on an error
                        // response matches neither branch, so only the progress bar is hidden.
                        if (response.data?.communities?.size == 1) {
                            // callPreLogin is false when sendAuthEmail is called from
                            // postLoginCommunities, so the lookup that led here is not repeated.
                            if (callPreLogin) {
                                preLoginCommunities()
                            }
                            goToCheckEmailActivity()
                        } else if (response.data?.communities != null && response.data?.communities?.size!! > 0) {
                            showMultipleCommunities(null, deviceId, email, response.data?.communities!!, LoginType.MULTI_TENANT_MAGIC_LINK_MULTIPLE_COMMUNITIES)
                        }
                    } else {
                        if (callPreLogin) {
                            preLoginCommunities()
                        }
                        goToCheckEmailActivity()
                    }
                }

                // The progress bar is hidden on both the alert path and the success path, but only
                // in the magic-link modes.
                mView.setShowProgressBar(false)
            }
        }
    }

    private fun stopDeleteTokenService() {
        val intent = Intent(mView.baseActivity, DeleteTokenService::class.java)
        mView.baseActivity.stopService(intent)
    }

    /**
     * Looks up the communities for the typed email on the pre-login URL. The service is stopped
     * and the dynamic URL cleared before the request, so the lookup does not go to a previous
     * community's API. One community is handled through postLoginCommunities, and any other count,
     * including zero, opens the picker.
     */
    private fun preLoginCommunities(sendingMagicLink: Boolean = false) {
        // Stop the delete token service and clear the dynamic API URL first.
        stopDeleteTokenService()
        MyPreferences.removeDynamicApiUrl()

        KeyboardHelper.hideSoftKeyboard(mView.baseActivity)
        mView.setShowProgressBar(true)

        val api = QualeVioApi.run {
            QualeVioApi.getQualeVioEndpoints(ConfigHelper.getPreLoginUrl()).getPreLoginCommunities(mView.loginEditText?.text.toString())
        }
        api.subscribe({ response ->
            if (response.error && response.errorMessage != null) {
                if (response.errorMessage!!.contains("INVALID_NAME")) {
                    showInvalidEmailError()

                    mView.setShowProgressBar(false)
                    return@subscribe
                }
            }

            // !! throws if the response lacks data or a community list, including error responses
            // other than INVALID_NAME.
            MyPreferences.saveNumberOfCommunities(response.data?.communities?.size!!)

            username = mView.loginEditText?.text.toString()

            val oneCommunity = response.data?.communities?.size == 1
            if (oneCommunity) {
                // Username and magic-link modes keep their type here. postLoginCommunities later
                // turns username mode into the password type, and magic-link mode sends an email.
                if (loginType != LoginType.MULTI_TENANT_USERNAME && loginType != LoginType.MULTI_TENANT_MAGIC_LINK) {
                    loginType = LoginType.MULTI_TENANT_PASSWORD_ONE_COMMUNITY
                }

                val communities = response.data?.communities!!
                val community = communities[0]
                postLoginCommunities(PostLoginCommunitiesEvent(community, communities.size, sendingMagicLink))
            } else {
                // loginType must be non-null here or !! throws.
                showMultipleCommunities(mView.loginEditText?.text.toString(), null, null, response.data?.communities!!, loginType!!)
            }

            MyPreferences.saveMultiTenantEmail(username)
            mView.setShowProgressBar(false)
        }) { error ->
            mView.setShowProgressBar(false)
        }
    }

    /**
     * Finishes with RESULT_OK when the check-email, picker or password activity reports success,
     * passing that success up to whoever started this screen.
     */
    fun onActivityResult(requestCode:Int, resultCode:Int, data: Intent?) {
        if ((requestCode == CHECK_EMAIL_CODE || requestCode == MultiTenantMultipleCommunitiesPresenter.MULTIPLE_COMMUNITIES_CODE) && resultCode == Activity.RESULT_OK) {
            mView.baseActivity.setResult(Activity.RESULT_OK)
            mView.baseActivity.finish()
        }
    }

    override fun onApiError(error: String) {
        showInvalidEmailError()
    }

    /**
     * Only stores the logo URL built for the id. Nothing is downloaded here.
     */
    fun fetchLogo(commmunityId: Int) {
        val dynamicLogoUrl = ConfigHelper.getDynamicLogoUrl(commmunityId.toString())
        MyPreferences.saveDynamicLogoUrl(dynamicLogoUrl)
    }

    /**
     * Saves the chosen community's name, id, API URL and logo URL, and rebuilds the endpoints so
     * later calls use them. Password and username modes then open the password activity. Other
     * modes send an auth email only if one was requested and none is in flight. Analytics are
     * logged at the end in every case.
     */
    fun postLoginCommunities(event: PostLoginCommunitiesEvent) {
        val community = event.community
        val id = community?.id
        val name = community?.name
        Logger.i(TAG, "postLoginCommunities: id: " + id + ", name: " + name)

        if (name != null) {
            MyPreferences.saveMultitenantCommunity(name)
        }
        // With a null community or id, Kotlin's nullable toString stores the text "null".
        MyPreferences.saveCommunityId(community?.id.toString())

        community?.baseUrl?.let {
            // Dynamic API
            MyPreferences.saveDynamicApiUrl(it)
        }

        community?.id?.let {
            fetchLogo(it)
        }

        // This must run after the dynamic API URL is saved, or the rebuilt endpoints would not
        // point at the new community.
        QualeVioApi.updateQualeVioEndpoints()

        if (loginType == LoginType.MULTI_TENANT_PASSWORD_ONE_COMMUNITY || loginType == LoginType.MULTI_TENANT_PASSWORD_MULTIPLE_COMMUNITIES || loginType == LoginType.MULTI_TENANT_USERNAME) {
            if (loginType == LoginType.MULTI_TENANT_USERNAME) {
                loginType = LoginType.MULTI_TENANT_PASSWORD_MULTIPLE_COMMUNITIES
            }
            launchMultiTenantPasswordActivity(loginType!!, community)
        } else {
            if (!isSendingEmail && event.sendMagicLink) {
                sendAuthEmail(community?.id, false)
            }
        }

        FCApp.analyticsManager?.setSuperProperties(EventProperty.getSuperProperties())
        FCApp.analyticsManager?.logEvent(EventDetails(EventName.LOADED_PRE_LOGIN_COMMUNITIES).withProperties(EventProperty.getLoadedCommunitiesProperties(event.numberOfCommunities)))
    }

    /**
     * Passes the username, the community as JSON and the type. The result code is the picker's, so
     * onActivityResult handles both the same way.
     */
    fun launchMultiTenantPasswordActivity(loginType: LoginType, community: Community?) {
        var intent: Intent = Intent(mView.baseActivity, MultiTenantPasswordLoginAppActivity::class.java)
        intent.putExtra("username", username)
        intent.putExtra("community", JsonHelper.convertToString(community))
        intent.putExtra("loginType", loginType.toString())
        mView.baseActivity.startActivityForResult(intent, MultiTenantMultipleCommunitiesPresenter.MULTIPLE_COMMUNITIES_CODE)
    }

    /**
     * The "username" extra is first set from the field. A non-null username argument replaces it;
     * otherwise the email extra is added beside it. preLoginCommunities passes the field text as
     * username, while onPostLoginMagicLink passes null with an email and a device id.
     */
    fun showMultipleCommunities(username: String?, deviceId: String?, email: String?, communities: ArrayList<Community>, loginType: LoginType) {
        var intent = Intent(mView.baseActivity, MultiTenantMultipleCommunitiesActivity::class.java)
        intent.putExtra("communities", GsonBuilder().create().toJson(communities))
        intent.putExtra("username", mView.loginEditText?.text.toString())
        intent.putExtra("loginType", loginType.toString())
        if (username != null) {
            intent.putExtra("username", username)
        } else {
            intent.putExtra("email", email)
        }
        intent.putExtra("deviceId", deviceId)
        mView.baseActivity.startActivityForResult(intent, CHECK_EMAIL_CODE)
    }

    /**
     * Its result comes back under CHECK_EMAIL_CODE and is handled in onActivityResult.
     */
    fun goToCheckEmailActivity() {
        mView.baseActivity.startActivityForResult(Intent(mView.baseActivity, MultiTenantCheckEmailActivity::class.java), CHECK_EMAIL_CODE)
    }

    /**
     * On success, saves credentials, applies the cached settings, and stores the community's
     * credentials and URL if a community is set. It then goes home or leaves navigation to the
     * notification helper. On error, it calls showError with errorType when errorMessage is
     * present, else shows a toast.
     */
    fun onPostPasswordLogin(login: ApiResponse<Login>, email: String?, password: String, switchingCommunity: Boolean?) {
        KeyboardHelper.hideSoftKeyboard(mView.baseActivity)
        mView.setShowProgressBar(false)

        Logger.i(TAG, "onLoginClicked: " + login.data?.user?.firstName)

        if (!login.error) {
            saveUserCredentials(login.data?.user!!, password)
            FCApp.analyticsManager?.logEvent(EventDetails(EventName.MANUAL_LOGGED_IN))

            preLogin?.let {
                UserHelper.processPreLoginSettings(it)
            }

            community?.let {
                it.email = username
                it.password = password
                it.email = email
                MyPreferences.addSavedCommunity(it)

                MyPreferences.saveMultitenantCommunity(it.name)
                MyPreferences.saveCommunityId(it.id.toString())

                // Dynamic URL Token and API
                val dynamicURLToken = ConfigHelper.getDynamicURLToken(it.id.toString())

                // The token-derived URL is saved first and replaced by the community's baseUrl
                // when it has one.
                MyPreferences.saveDynamicApiUrl(dynamicURLToken)

                it.baseUrl?.let {
                    MyPreferences.saveDynamicApiUrl(it)
                }

                // Endpoints are rebuilt only after the final API URL is saved.
                QualeVioApi.updateQualeVioEndpoints()

                // If we are switching communities show the tooltip
                if (!MyPreferences.hasSeenSwitchCommunityToolTip && switchingCommunity == true) {
                    // Set only on the first switch with switchingCommunity true; null or false
                    // skips it.
                    MyPreferences.saveShowCommunityToolTip(true)

                    // Analytics
                    FCApp.analyticsManager?.logEvent(EventDetails(EventName.LINKED_NEW_COMMUNITY))
                }

                // Post Switch Login Event
                BusProvider.getInstance().post(PostSwitchCommunityLoginEvent())
            }

            // Goes home when the notification is already handled or the user logged out from a
            // notification. Otherwise the helper gets the activity to handle the pending
            // notification.
            if (PushNotificationHelper.isNotificationHandled || MyPreferences.hasLoggedOutFromNotification()) {
                goHome()
            } else {
                PushNotificationHelper.handlePostLoginNotification(mView.baseActivity)
            }
        } else {
            if (login.errorMessage != null) {
                showError(login.errorType!!, email)
            } else {
                Toast.makeText(mView.baseActivity, mView.baseActivity.getString(R.string.application_error_msg), Toast.LENGTH_LONG).show()
            }
        }

        // Runs on both the success path and the error path.
        setLoadingButton(false)
    }

    /**
     * The icon's tag holds the state. A non-null tag other than "hide" masks the text, and a null
     * tag or "hide" shows it. For example, tag "show" switches to masked with the hide icon. Both
     * branches put the cursor back at the end of the text.
     */
    fun toggleMaskPassword() {
        if (mView.passwordIcon?.tag != null && mView.passwordIcon?.tag.toString() != "hide") {
            mView.passwordIcon?.imageResource = R.drawable.icon_hide
            mView.passwordIcon?.setTag("hide")
            mView.passwordText?.transformationMethod = PasswordTransformationMethod()
            mView.passwordText?.setSelection(mView.passwordText!!.text.length)
        } else {
            mView.passwordIcon?.imageResource = R.drawable.icon_show
            mView.passwordIcon?.setTag("show")
            mView.passwordText?.transformationMethod = HideReturnsTransformationMethod()
            mView.passwordText?.setSelection(mView.passwordText!!.text.length)
        }
    }

    /**
     * Validates the input, then posts to the community's base URL or the default endpoints. If
     * preLogin has not yet succeeded, it is called first without animation and the response is
     * processed in its callback; if that preLogin fails, the callback never runs. A network error
     * counts as a failed login and posts FailedLoginEvent.
     */
    fun onLoginClicked(email: String?, password: String?, switchingCommunity: Boolean? = null) {
        if (validateLogin(email, password)) {
            mView.setShowProgressBar(true)
            setLoadingButton(true)

            val api = QualeVioApi.run {
                (community?.baseUrl?.let { QualeVioApi.getQualeVioEndpoints(it) } ?: QualeVioApi.endpoints).login(email!!, password!!, DateHelper.getTimeZone())
            }
            api.subscribe({ response ->
                if (!calledPreLogin) {
                    preLogin(false) {
                        onPostPasswordLogin(response, email, password!!, switchingCommunity)
                    }
                } else {
                    onPostPasswordLogin(response, email, password!!, switchingCommunity)
                }
            }) { error ->
                mView.setShowProgressBar(false)
                setLoadingButton(false)
                MyPreferences.incrementNumberOfNumberOfFailedLogins()
                BusProvider.post(FailedLoginEvent())
            }
        }
    }

    /**
     * Dialog with a single dismiss button whose click does nothing.
     */
    fun showInvalidEmailError() {
        val positiveText = mView.baseActivity.resources.getString(R.string.email_not_found_error)
        val secondValue = mView.baseActivity.resources.getString(R.string.make_sure_email_correct)
        val okValue = mView.baseActivity.getString(R.string.ok_got_it)
        mView.baseActivity.showAlertDialogWithDismiss(positiveText, secondValue, DialogInterface.OnClickListener { _, _ ->
            //Do nothing
        }, okValue)
    }

    /**
     * The reset option calls resetPassword with the same email, and cancel does nothing.
     */
    fun showLockedOutError(email: String) {
        var message = mView.baseActivity.resources.getString(R.string.invalid_password_account_locked)
        var resetPassword = mView.baseActivity.getString(R.string.reset_password)
        var cancel = mView.baseActivity.getString(R.string.cancel)
        mView.showAlertDialogWithTwoOptions(message, resetPassword, cancel,
                DialogInterface.OnClickListener { dialog, which ->
                    resetPassword(email)
                }, DialogInterface.OnClickListener { dialog, which ->
            //do nothing.
        })
    }

    /**
     * Sends a forgot-password request on the default endpoints and picks the toast text from
     * response.error. Network errors are logged and shown as an API error.
     */
    fun resetPassword(email: String) {
        mView.setShowProgressBar(true)
        val api = QualeVioApi.run {
            QualeVioApi.endpoints.forgotPassword(email)
        }
        api.subscribe({ response ->
            var message = 0
            if (!response.error)
                message = R.string.forgot_password_reset_sent
            else
                message = R.string.api_error
            Toast.makeText(mView.baseActivity, mView.baseActivity.getString(message), Toast.LENGTH_LONG).show()
            mView.setShowProgressBar(false)
        }) { error ->
            mView.setShowProgressBar(false)
            Logger.e(TAG, error)
            Toast.makeText(mView.baseActivity, mView.baseActivity.getString(R.string.api_error), Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Matches error codes by substring, checked in order. For example, "LOGIN_ERROR_LOCKED_OUT"
     * shows the lockout dialog and increments the failed-login counter twice, while other branches
     * increment it once. Unrecognized codes are shown as raw text and, with errorHandled null, are
     * not sent to analytics.
     */
    fun showError(error: String, email: String?) {
        var errorHandled:String? = error
        if (error.contains("INVALID_NAME")) {
            val errorMessage = mView.baseActivity.resources.getString(R.string.invalid_username)
            mView.onApiError(errorMessage)
            MyPreferences.incrementNumberOfNumberOfFailedLogins()
            BusProvider.post(FailedLoginEvent())
        } else if (error.contains("INVALID_PASSWORD")) {
            val errorMessage = mView.baseActivity.resources.getString(R.string.invalid_password)
            mView.onApiError(errorMessage)
            MyPreferences.incrementNumberOfNumberOfFailedLogins()
            BusProvider.post(FailedLoginEvent())
        } else if (error.contains("LOGIN_ERROR_LOCKED_OUT")) {
            // email must be non-null here or !! throws.
            showLockedOutError(email!!)
            MyPreferences.incrementNumberOfNumberOfFailedLogins()
            MyPreferences.incrementNumberOfNumberOfFailedLogins()
            BusProvider.post(FailedLoginEvent())
        } else if (error.contains("ACCOUNT_DELETED")) {
            val errorMessage = mView.baseActivity.resources.getString(R.string.invalid_login)
            mView.onApiError(errorMessage)
            MyPreferences.incrementNumberOfNumberOfFailedLogins()
            BusProvider.post(FailedLoginEvent())
        } else {
            errorHandled = null
            mView.onApiError(error)
            MyPreferences.incrementNumberOfNumberOfFailedLogins()
            BusProvider.post(FailedLoginEvent())
        }

        // Tracking
        errorHandled?.let {
            FCApp.analyticsManager?.logEvent(EventDetails(EventName.LOGIN_ERROR).withProperties(EventProperty.getLoginErrorProperties(it, email)))
        }
    }

    /**
     * Chooses the forgot-password activity by tenant mode and passes the remembered email and the
     * link color. Transition animations are turned off for the switch.
     */
    fun onForgotPasswordClicked() {
        val activity = if (MyPreferences.isMultiTenant()) MultiTenantForgotPasswordActivity::class.java else SingleTenantForgotPasswordActivity::class.java
        val intent = Intent(mView.baseActivity, activity)
        intent.putExtra("emailAddress", MyPreferences.multiTenantEmail)
        intent.putExtra("linkColor", preLogin?.loginSettings?.linkColor)
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        mView.navigateToActivity(intent)
        mView.baseActivity.overridePendingTransition(0, 0)
    }

    /**
     * Opens the recruitment link if there is one. Otherwise it shows the recruitment message,
     * which must then be non-null.
     */
    fun onNotAMemberClicked() {
        if (preLogin?.loginSettings?.recruitmentLink != null) {
            WebViewHelper.showWebsite(mView.baseActivity, preLogin?.loginSettings?.recruitmentLink!!)
        } else {
            mView.showAlertDialogWithDismiss(mView.baseActivity.resources.getString(R.string.dialog_alert_title), preLogin?.loginSettings?.recruitmentMessage!!)
        }
    }

    fun onClearTextClick() {
        mView.loginEditText?.setText("")
    }

    fun onLoginTextChanged(text: String) {
        // The clear button is hidden while the field is empty. INVISIBLE keeps its layout space.
        mView.clearTextImage?.visibility = if (text.isEmpty()) View.INVISIBLE else View.VISIBLE
    }

    /**
     * No action-bar title is supplied for this screen.
     */
    override fun getActionBarTitle(): String? {
        return null
    }
}
