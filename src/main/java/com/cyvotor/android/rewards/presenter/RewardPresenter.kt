/*
 * Presents a single reward's detail screen and runs its redemption and support flows. The reward
 * arrives as JSON in the saved-instance bundle, along with the user's available points.
 * onCreateChild decodes both and calls loadReward, which drives every view setter. A redeem click
 * takes one of two routes. Rewards with origination "TREMENDOUS" open a web page and start a short
 * out-of-funds window. All other rewards go through a user-info request and then redeemReward,
 * whose errors fall back to an issue dialog and the chat page.
 */
package com.cyvotor.android.rewards.presenter

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import androidx.appcompat.app.AlertDialog
import com.cyvotor.android.FCApp
import com.cyvotor.android.analytics.EventDetails
import com.cyvotor.android.analytics.EventName
import com.cyvotor.android.analytics.EventProperty
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.ApiResponse
import com.cyvotor.android.api.model.Reward
import com.cyvotor.android.api.model.RewardAvailability
import com.cyvotor.android.api.model.RewardStatus
import com.cyvotor.android.api.model.RewardUserInfo
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.events.RedeemedRewardEvent
import com.cyvotor.android.helper.BusProvider
import com.cyvotor.android.helper.ConfigHelper
import com.cyvotor.android.helper.DateHelper
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.helper.RewardUserInfoHelper
import com.cyvotor.android.helper.RxUtils
import com.cyvotor.android.helper.URLHelper
import com.cyvotor.android.helper.WebViewHelper
import com.cyvotor.android.library.R
import com.cyvotor.android.messaging_center.MessageCenterActivity
import com.cyvotor.android.profile.UserAddressActivity
import com.cyvotor.android.rewards.view.RewardView
import com.google.gson.GsonBuilder
import java.net.URLEncoder
import java.util.Timer
import java.util.TimerTask

class RewardPresenter(view: RewardView) : BasePresenter(view) {
    val TAG: String = "RewardPresenter"

    private var mView: RewardView = view
    @Volatile
    var outOfFunds: Boolean = false
    private var title: String = ""
    /**
     * Assigned only when the bundle holds "reward" JSON. onContactUsClicked,
     * onRewardRedeemClicked, redeemReward and redeemTremendous read it, so calling them without
     * that assignment throws UninitializedPropertyAccessException.
     */
    lateinit var reward: Reward
    private var availablePoints = 0
    /**
     * availablePoints is read before loadReward runs, because loadReward compares the reward's
     * redemptionValue against it; a missing key yields 0.
     */
    override fun onCreateChild(savedInstance: Bundle?) {
        savedInstance?.apply {
            val rewardJson = getString("reward")
            availablePoints = getInt("availablePoints")
            if (rewardJson != null) {
                val gson = GsonBuilder().create()
                reward = gson.fromJson(rewardJson, Reward::class.java)
                // The R.string.available_points format receives availablePoints as its only
                // argument, and getActionBarTitle returns the result.
                title =
                    String.format(mView.baseActivity.getString(R.string.available_points), availablePoints)
                setActionBarTitle(title)
                loadReward(reward)
            } else {
                Log.e("YourTag", "Reward JSON is null")
            }
        } ?: run {
            Log.e("YourTag", "savedInstance is null")
        }
    }

    override fun getActionBarTitle(): String {
        return title
    }

    override fun onApiError(error: String) {
    }

    /**
     * A null status means the reward was never redeemed, and AUTHORIZED is also treated as not
     * redeemed; every other status, such as INITIATED or COMPLETED, counts as redeemed.
     */
    private fun isRewardRedeemed(reward: Reward): Boolean {
        return reward.redemptionStatus != null &&
                reward.redemptionStatus != RewardStatus.AUTHORIZED
    }

    /**
     * The dialog cannot be cancelled by tapping outside or pressing back, so one of its two
     * buttons must close it; the positive one opens the support chat for this reward.
     */
    private fun showRewardsIssueDialog(reward: Reward) {

        AlertDialog.Builder(
            mView.baseActivity, android.R.style.Theme_Material_Light_Dialog
        )
            .setTitle(mView.baseActivity.getString(R.string.rewards_issue_alert_title))
            .setCancelable(false)
            .setMessage(mView.baseActivity.getString(R.string.rewards_issue_alert_description))
            .setNegativeButton(mView.baseActivity.getString(R.string.cancel))
            { dialog, _ -> dialog.dismiss() }
            .setPositiveButton(mView.baseActivity.getString(R.string.rewards_issue_alert_tap_to_chat))
            { _, _ -> startChatBot(reward) }
            .create()
            .show()
    }

    private fun showChatbotDialog(reward: Reward? = null) {
        AlertDialog.Builder(
            mView.baseActivity, android.R.style.Theme_Material_Light_Dialog
        )
            .setTitle(title)
            .setCancelable(false)
            .setTitle(mView.baseActivity.getString(R.string.rewards_issue_alert_got_it))
            .setMessage(mView.baseActivity.getString(R.string.rewards_support_dialog_message))
            .setNegativeButton(mView.baseActivity.getString(R.string.cancel))
            { dialog, _ -> dialog.dismiss() }
            .setPositiveButton(
                mView.baseActivity.getString(R.string.rewards_issue_alert_tap_to_chat)
                    ?: mView.baseActivity.getString(android.R.string.ok)
            )
            { _, _ -> startChatBot(reward) }
            .create()
            .show()
    }


    /**
     * Fetches the support subjects and posts one message under the first subject. A null or empty
     * subject list posts nothing, and failures are only printed. The body uses HTML line breaks,
     * and a null reward is written as "NA".
     */
    private fun sendSupportMessage(reward: Reward? = null) {
        QualeVioApi.run { QualeVioApi.endpoints.getSupportSubjects() }.subscribe({
            val messages = it.data?.subjects
            Log.i("Rewards", "messages: $messages")
            if (messages != null && messages.any()) {
                val subject = messages[0]
                val body =
                    "User Reward Issue: <br />Reward Info: ${reward?.title ?: "NA"}<br />Community: ${MyPreferences.getMultitenantCommunity()}<br />App Version: ${FCApp.versionName}<br />OS: Android<br/>"
                QualeVioApi.run { QualeVioApi.endpoints.postSupportMessage(subject, body) }
                    .subscribe({ response ->
                        Log.i("Post Support Message", "success: ${response.success}")
                    }, { error ->
                        error.printStackTrace()
                    })
            }
        }, { error ->
            error.printStackTrace()
        })
    }

    /**
     * The support message is sent without waiting, and the chat page opens once the user-info
     * request returns, so the address can be added to the chat URL.
     */
    private fun startChatBot(reward: Reward? = null) {

        // Started without waiting for its result, so the chat page can open before the support
        // message is posted, or even if posting fails.
        sendSupportMessage(reward)

        // Built as a query string without the leading "?", which showChatPage prepends together
        // with the page address.
        var url = ""

        // Every value passes through encodeParam, so a name such as "A B&C" is sent as "A+B%26C"
        // and cannot break the parameter list.
        url += "name=${encodeParam(MyPreferences.getName())}"
        url += "&email=${encodeParam(MyPreferences.getEmail())}"
        url += "&communityname=${encodeParam(MyPreferences.getMultitenantCommunity())}"
        url += "&communityid=${encodeParam(MyPreferences.getCommunityId())}"
        url += "&appversion=${encodeParam(FCApp.versionName)}"
        url += "&operatingsystem=android"

        // Without a reward the rewardname parameter is left out entirely.
        reward?.apply {
            url += "&rewardname=${encodeParam(title)}"
        }

        // The address pair is added only when the user-info request returns address data.
        QualeVioApi.run { QualeVioApi.endpoints.getRewardUserInfo() }.subscribe({ userRewardInfo ->
            userRewardInfo.data?.apply {
                // Fields that are null become empty. For example, addressLine1 "1 Main St" with a
                // null city gives "1 Main St,", which is encoded as "1+Main+St%2C".
                url += "&address=" + encodeParam("${addressLine1 ?: ""},${city ?: ""}")
            }
            showChatPage(url)
        }, { error ->
            error.printStackTrace()
            // A failed user-info request still opens the chat, just without the address parameter.
            showChatPage(url)
        })
    }

    /**
     * Null becomes an empty string, and other types go through toString first, so a numeric
     * community id 42 encodes as "42".
     */
    private fun encodeParam(value: Any?): String =
        URLEncoder.encode(value?.toString() ?: "", "UTF-8")

    private fun showChatPage(url: String) {
        WebViewHelper.showWebsite(
            activity = mView.baseActivity,
            //  landbot chat page
            url = "https://chats.landbot.io/v3/LANDBOT_BOT_ID/index.html?" + url
        )
    }

    /**
     * Each entry is parsed with toLong as a timestamp, so a non-numeric entry throws
     * NumberFormatException. For two dates the result is "-d1\n-d2", and an empty list formats an
     * empty string into the message.
     */
    private fun setRewardsRedemptionDates(dates: ArrayList<String>) {
        var datesString = StringBuilder()
        for (date: String in dates) {
            datesString.append("-" + DateHelper.getFormattedBirthDate(date.toLong())).append("\n")
        }
        // Drops the final "\n"; the guard stops deleteCharAt from running on an empty builder.
        if (datesString.isNotEmpty()) {
            datesString = datesString.deleteCharAt(datesString.length - 1)
        }
        mView.setRedemptionText(String.format(mView.baseActivity.getString(R.string.you_redeemed_this_reward), datesString))
    }

    /**
     * AUTHORIZED, and any status not listed here, falls into the unknown text.
     */
    private fun getRewardStatus(rewardStatus: RewardStatus): String {
        return when (rewardStatus) {
            RewardStatus.INITIATED -> mView.baseActivity.getString(R.string.redeemed_reward_initiated)
            RewardStatus.IN_PROGRESS -> mView.baseActivity.getString(R.string.redeemed_reward_in_progress)
            RewardStatus.COMPLETED -> mView.baseActivity.getString(R.string.redeemed_reward_completed)
            RewardStatus.FAILED -> mView.baseActivity.getString(R.string.redeemed_reward_failed)
            else -> mView.baseActivity.getString(R.string.redeemed_reward_unknown)
        }
    }

    private fun showAddressActivity() {
        val i = Intent(mView.baseActivity, UserAddressActivity::class.java)
        mView.baseActivity.startActivity(i)
    }

    /**
     * Only logs whether an address is set, then calls redeemReward whether the request succeeds or
     * fails. The address prompt itself comes from redeemReward's ADDRESS_NEEDED error.
     */
    private fun showAddressViewIfNeeded() {
        QualeVioApi.run { QualeVioApi.endpoints.getRewardUserInfo() }.subscribe({ rewardUserInfoResponse ->
            rewardUserInfoResponse.data?.let {
                Logger.i(
                    TAG,
                    String.format("isAddressSet: %s", RewardUserInfoHelper.isAddressSet(it))
                )
            }
            redeemReward()
        }, { throwable ->
            throwable.printStackTrace()
            redeemReward()
        })
    }

    private fun onNoEnoughPointsToRedeem() {
        mView.setPreRedeemMessage(mView.baseActivity.getString(R.string.no_enough_points_to_redeem))
        // Dims the button to 70% opacity alongside disabling it, so the disabled state is visible.
        mView.setRedeemButtonAlpha(0.7f)
        mView.setEnableRedeemButton(false)
    }

    /**
     * A URL containing the configured base URL and a string that is not a URL both go to
     * loadRedirectedImage, differing only in the third argument; any other URL is loaded directly.
     */
    private fun loadRewardImage(rewardImageUrl: String) {
        if (rewardImageUrl.contains(ConfigHelper.getBaseUrl(), false)) {
            FCApp.imageHelper.loadRedirectedImage(rewardImageUrl, mView.rewardImage, false, false)
        } else if (!URLHelper.isURL(rewardImageUrl)) {
            FCApp.imageHelper.loadRedirectedImage(rewardImageUrl, mView.rewardImage, true, false)
        } else {
            FCApp.imageHelper.loadImage(rewardImageUrl, mView.rewardImage)
        }
    }

    /**
     * The progress bar is shown here and hidden on every response and failure path. A null reward
     * id throws from the !! before any request is made.
     */
    private fun redeemReward() {
        mView.setShowProgressBar(true)
        QualeVioApi
            .run { QualeVioApi.endpoints.redeemReward(reward.id!!) }
            .subscribe({ redeemedRewardsBeanResponse ->
                Logger.i(
                    TAG,
                    String.format("onRewardRedeemClicked error: %s", redeemedRewardsBeanResponse.error)
                )
                if (!redeemedRewardsBeanResponse.error) {
                    onRewardRedeemed(reward)
                } else {
                    // An ADDRESS_NEEDED error opens the address screen instead of the issue dialog
                    // and sends no analytics event.
                    if (redeemedRewardsBeanResponse.errorType == "ADDRESS_NEEDED") {
                        showAddressActivity()
                    } else {
                        mView.onRewardNotRedeemed()
                        showRewardsIssueDialog(reward)
                        FCApp.analyticsManager?.logEvent(
                            EventDetails(EventName.REDEEM_REWARD_ISSUE)
                                .withProperties(EventProperty.getRedeemedRewardProperties(reward))
                        )
                    }
                }
                mView.setShowProgressBar(false)
            }, { throwable ->
                throwable.printStackTrace()
                // A network failure gets the same dialog as an error response but logs no
                // REDEEM_REWARD_ISSUE event.
                mView.setShowProgressBar(false)
                mView.onRewardNotRedeemed()
                showRewardsIssueDialog(reward)
            })
    }

    /**
     * The checks run in order, and later setters override earlier ones. A null reward does
     * nothing, and a null thumbUrl throws at the !!.
     */
    fun loadReward(reward: Reward? = null) {
        reward?.let {
            if (it.description != null) {
                mView.setRewardDescription(it.description!!)
            }
            if (it.title != null) {
                mView.setRewardTitle(it.title!!)
            }
            mView.setRedeemRewardPoints(
                String.format(
                    mView.baseActivity.getString(R.string.redeem_required_points),
                    it.redemptionValue
                )
            )
            mView.setRewardValue(
                String.format(
                    mView.baseActivity.getString(R.string.reward_redemption_value),
                    it.currencySign,
                    it.currencyValue
                )
            )
            loadRewardImage(it.thumbUrl!!)

            // For these rewards the alert banner is reset to hidden, then shown only while the
            // redemption is INITIATED.
            if (it.origination == "TREMENDOUS") {
                mView.setRedeemButtonText(mView.baseActivity.getString(R.string.redeem_this_reward))
                mView.setShowAlertBanner(false)

                if (it.redemptionStatus == RewardStatus.INITIATED) {
                    mView.setShowAlertBanner(true)
                }
            }

            if (it.redemptionStatus == RewardStatus.COMPLETED) {
                mView.setShowRedeemButton(false)
                mView.setShowDescription(false)
                mView.setRedeemRewardPoints("")
            }

            // Redeemed rewards from any other origination swap the points and button for a status
            // line and the contact-us layout.
            if (isRewardRedeemed(it) && it.origination != "TREMENDOUS") {
                mView.setShowRedeemPoints(false)
                mView.setRedeemButtonText(false)
                mView.setShowContactUsLayout(true)
                mView.setRedeemStatus(getRewardStatus(it.redemptionStatus!!))
                mView.setShowRedeemPoints(false)
                mView.setRedeemButtonText(false)
                mView.setShowRedeemStatus(true)
            }

            mView.setShowRedemptionText(false)
            // Past redemption dates are shown only when the list exists and point history is
            // enabled; in that case the locked and points checks are skipped.
            if (it.redemptionDates != null && MyPreferences.isPointHistoryEnabled()) {
                mView.setShowRedemptionText(true)
                setRewardsRedemptionDates(it.redemptionDates!!)
            } else {
                val locked = it.availability == RewardAvailability.locked
                mView.setShowLockedView(locked)
                mView.setRedeemButtonText(!locked)
                // A locked reward returns here, which also skips the BADGE block below.
                if (locked) return
                // For example, a redemptionValue of 500 with 300 available points disables the
                // redeem button.
                if (it.redemptionValue > availablePoints) {
                    onNoEnoughPointsToRedeem()
                }
            }

            // This runs last so that, for badges, it hides whatever the earlier blocks turned on.
            if (it.rewardType == "BADGE") {
                mView.setShowRedeemButton(false)
                mView.setShowLockedView(false)
                mView.setShowRedeemPoints(false)
                mView.setShowRewardValue(false)
                mView.setShowRedemptionText(false)
            }
        }
    }

    override fun onReadOnlyAccess() {}


    fun onContactUsClicked() {
        startChatBot(reward)
    }

    /**
     * Handler() binds to the calling thread's looper and runs the block 1500 ms later. The bus
     * event is posted before the isFinishing/isDestroyed check, so subscribers are notified even
     * when the dialog is skipped.
     */
    fun onRewardRedeemed(reward: Reward) {
        Handler().postDelayed({
            mView.baseActivity?.apply {
                val dialog =
                    AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog)
                val inflater = layoutInflater
                val dialogLayout = inflater.inflate(R.layout.post_redeem_reward_dialog, null)

                BusProvider.post(RedeemedRewardEvent())
                if (isFinishing || isDestroyed) return@apply
                dialog.setView(dialogLayout)
                    .setTitle(getString(R.string.thank_you))
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.ok_txt))
                    { _, _ -> }
                    .create()
                    .show()
            }
        }, 1500)
    }

    /**
     * Uses the same web path as redeemTremendous, but passes the reward id as trackingId rather
     * than rewardId.
     */
    fun viewReward(reward: Reward) {
        var params = "?trackingId=${reward.id}"
        params += "&requestFromType=APP"
        WebViewHelper.showWebsite(mView.baseActivity, "${ConfigHelper.getBaseUrl()}/member/v2/profile/rewards/tremendous${params}", viewReward = true)
    }

    /**
     * Opens the redemption page, then starts the five-second window in which evaluateOutOfFunds
     * will show its dialog.
     */
    fun redeemTremendous(){
        var params = "?rewardId=${reward.id}"
        params += "&requestFromType=APP"
        WebViewHelper.showWebsite(mView.baseActivity, "${ConfigHelper.getBaseUrl()}/member/v2/profile/rewards/tremendous${params}", true)
        startOutOfFundsTimer()
    }

    /**
     * Each call creates a new Timer and sets the flag for 5000 ms. If calls overlap, the earlier
     * timer clears the flag before the later window ends.
     */
    private fun startOutOfFundsTimer(){
        outOfFunds = true
        val timer = Timer()
        timer.schedule(object : TimerTask() {
            override fun run() {
                // Action to be performed after 5 seconds
                outOfFunds = false
            }
        }, 5000)
    }

    /**
     * Same title and message as the issue dialog, but the positive button opens the message center
     * rather than the chat page.
     */
    private fun showOutOfFunds(){
        AlertDialog.Builder(
            mView.baseActivity, android.R.style.Theme_Material_Light_Dialog
        )
            .setTitle(mView.baseActivity.getString(R.string.rewards_issue_alert_title))
            .setCancelable(false)
            .setMessage(mView.baseActivity.getString(R.string.rewards_issue_alert_description))
            .setNegativeButton(mView.baseActivity.getString(R.string.cancel))
            { dialog, _ -> dialog.dismiss() }
            .setPositiveButton(mView.baseActivity.getString(R.string.contact_moderator))
            { _, _ ->
                val i = Intent(mView.baseActivity, MessageCenterActivity::class.java)
                mView.baseActivity.startActivity(i)
            }
            .create()
            .show()
    }

    /**
     * The dialog appears only when this is called within five seconds of redeemTremendous; the
     * caller chooses when to check.
     */
    fun evaluateOutOfFunds(){
        if (outOfFunds){showOutOfFunds()}
    }

    /**
     * Routes a redeem tap. An already redeemed TREMENDOUS reward is viewed, an unredeemed one is
     * redeemed on the web, and all others go through the user-info check before redeemReward.
     */
    fun onRewardRedeemClicked() {
        if(reward.origination == "TREMENDOUS") {
            if (isRewardRedeemed(reward)) {
                viewReward(reward)
            } else {
                redeemTremendous()
            }
        } else {
            showAddressViewIfNeeded()
        }
    }


}
