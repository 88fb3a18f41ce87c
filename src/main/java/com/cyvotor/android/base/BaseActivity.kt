/*
 * Wraps every screen of the app in a shared frame that holds a toolbar, a toolbar spinner and a
 * no-connection layout, and turns app-wide bus events into UI. onCreate inflates the frame and
 * wires the retry button. setContentView then places the subclass layout inside the frame and
 * tracks whether the soft keyboard is showing. onResume subscribes to connectivity changes and
 * registers the bus listener, and onPause undoes both. Connectivity results pass through
 * onConnected, which updates FCApp.isConnectedToInternet and switches between the error layout and
 * the content. The class also builds alert, upload-progress and rate-app dialogs, and switches
 * communities by logging in through QualeVioApi; subclasses supply getPresenter, which receives
 * API errors and reconnect notices.
 */
package com.cyvotor.android.base

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.net.NetworkInfo
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView

import com.daimajia.numberprogressbar.NumberProgressBar
import com.cyvotor.android.FCApp
import com.cyvotor.android.analytics.EventDetails
import com.cyvotor.android.analytics.EventName
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.api.model.Community
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.base.view.BaseView
import com.cyvotor.android.events.ApiErrorEvent
import com.cyvotor.android.events.CancelUploadEvent
import com.cyvotor.android.events.DoneUploadingEvent
import com.cyvotor.android.events.FailedLoginEvent
import com.cyvotor.android.events.KeyboardShowEvent
import com.cyvotor.android.events.LoadingContentEvent
import com.cyvotor.android.events.UploadFileEvent
import com.cyvotor.android.helper.BusProvider
import com.cyvotor.android.helper.ConfigHelper
import com.cyvotor.android.helper.CustomPicasso
import com.cyvotor.android.helper.DateHelper
import com.cyvotor.android.helper.DeepLinkHelper
import com.cyvotor.android.helper.KeyboardHelper
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.helper.MainLooper
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.helper.UserHelper
import com.cyvotor.android.helper.WebViewHelper
import com.cyvotor.android.home.HomeActivity
import com.cyvotor.android.home.ManageCommunitiesActivity
import com.cyvotor.android.home.SelectFromCommunitiesActivity
import com.cyvotor.android.home.adapter.CommunitiesSheetSelectionAdapter
import com.cyvotor.android.library.R
import com.cyvotor.android.login.IntroSlidesActivity
import com.cyvotor.android.login.LoginType
import com.cyvotor.android.login.SingleTenantLoginActivity
import com.cyvotor.android.login.adapter.CommunitiesAdapter
import com.cyvotor.android.profile.presenter.SettingsPresenter
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork
import com.google.android.gms.tasks.Task
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.gson.GsonBuilder
import com.squareup.otto.Subscribe
import com.squareup.picasso.Callback
import com.wang.avi.AVLoadingIndicatorView

import io.github.inflationx.viewpump.ViewPumpContextWrapper
import io.reactivex.disposables.Disposable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.textColor

abstract class BaseActivity : AppCompatActivity(), BaseView {
    private val REQ_CODE_VERSION_UPDATE = 530
    /**
     * Set to true in onResume and false in onPause; onConnected shows the no-connection layout
     * only while this is true. It starts as true, so a first connectivity result before onResume
     * is treated as foreground.
     */
    protected var isInForeground = true
    val CONTAINER_LOGIN_CODE_2 =  50
    val BASE_TAG = "BaseActivity"

    /**
     * These view references are looked up from base_activity in onCreate and stay null until then,
     * which is why every use goes through a safe call.
     */
    var toolBarProgressBar: AVLoadingIndicatorView? = null
    var tryConnectingTextView: TextView? = null
    var toolbar: Toolbar? = null
    var rootView: RelativeLayout? = null
    var errorLayout: LinearLayout? = null
    var connectionProgressBar: ProgressBar? = null
    /**
     * When false, onBackPressed ignores the back key entirely, and so does the toolbar home button
     * because onOptionsItemSelected routes through onBackPressed.
     */
    var backClickEnabled = true
    var alertDialog: AlertDialog? = null
    var isConnected: Boolean = true
    /**
     * Holds the subclass content passed to setContentView; onConnected hides it while the
     * no-connection layout is shown and restores it when online.
     */
    var subView: View? = null
    /**
     * Created anew on each onResume and disposed in onPause, so exactly one connectivity
     * subscription is live while the activity is resumed.
     */
    private var connectivityDisposable: Disposable? = null
    var progressMap: HashMap<Int, Int> = HashMap()
    /**
     * Taken from the saved instance state when there is one, otherwise from the launching intent's
     * extras; getBundle relies on at least one of them being present.
     */
    var mBundle: Bundle? = null
    var checkingForUpdate = false
    /**
     * Created by showUploadDialog and replaced on every later call, so it always refers to the
     * newest upload dialog; it stays null until the first upload event arrives.
     */
    var uploadAlertDialog: AlertDialog? = null
    var numberProgressBar: NumberProgressBar? = null
    /**
     * Reset to null once the last file of a batch reaches full progress.
     */
    var currentFileUploading: String? = null
    var progressSubText: TextView? = null
    /**
     * onActivityResult finishes this activity on a CLOSE_ALL result only while this flag is true.
     */
    var uploadCancelDismiss = false

    // Bus subscriber for upload progress, API errors and loading state
    var busEventListener: Any = object : Any() {
        // Shows or reopens the upload dialog, pushes progress into it after a short delay, and
        // closes it once the last file finishes. Worked case: with totalFiles 3, an event with
        // index 2 and progress 100 passes both checks (100 > 99 and 2 >= 2), so the dialog is
        // dismissed one second later. @Synchronized serialises concurrent deliveries on this
        // listener object.
        @Synchronized
        @Subscribe
        fun onUploadFileEvent(event: UploadFileEvent) {
            Logger.i(BASE_TAG, String.format("onUploadFileEvent. cancelGlobalUpload: %s. event: %s, event progress: %s", FCApp.cancelGlobalUpload, event.index, event.progress))

            // The first event of a run builds the dialog, and that dialog also supplies the
            // progress views the delayed update below writes to.
            if (uploadAlertDialog == null) {
                showUploadDialog()
            }
            else {
                // A hidden dialog is rebuilt only if the user has not cancelled and progress is
                // still below 90. An event at 90 or above therefore never reopens a dismissed
                // dialog.
                if (!FCApp.cancelGlobalUpload && !uploadAlertDialog!!.isShowing && event.progress < 90) {
                    showUploadDialog()
                }
            }

            // Handler() binds to the looper of the delivering thread, and the update runs 500 ms
            // later. The label uses a 1-based file number: index 0 of 3 files shows "1" and 3
            // through the uploading format string.
            Handler().postDelayed({
                progressSubText?.visibility = View.VISIBLE
                progressSubText?.text = String.format(getString(
                    R.string.uploading),
                    (event.index + 1).toString(),
                    event.totalFiles
                )

                numberProgressBar?.progress = event.progress

                Logger.i(BASE_TAG, "Progress for: " + event.index + " progress: " + event.progress)
            }, 500)

            // Completion needs both conditions. A file at 100 that is not the last one, for
            // example index 0 of 3, leaves the dialog open for the next file.
            if (event.progress > 99 && event.index >= event.totalFiles - 1) {
                Handler().postDelayed({
                    Logger.i(BASE_TAG, "Dismissing Upload Dialog event: " + event.index + " progress: " + event.progress)

                    // The dismiss is skipped once the activity is destroyed, but the clean-up and
                    // done event below still run.
                    if (!isDestroyed) {
                        uploadAlertDialog?.dismiss()
                    }
                    currentFileUploading = null

                    // Posting DoneUploadingEvent tells other subscribers the batch is over.
                    // Resetting canCancelUpload makes the next upload dialog show its cancel
                    // button again (see showUploadDialog).
                    BusProvider.post(DoneUploadingEvent())
                    FCApp.canCancelUpload = true
                }, 1000)
            }
        }

        @Subscribe
        fun onApiError(apiErrorEvent: ApiErrorEvent) {
            Logger.i(BASE_TAG, String.format("onApiError: %s", apiErrorEvent.error))
            var error = if (apiErrorEvent.error != null) {
                apiErrorEvent.error
            }
            else {
                getString(R.string.api_error)
            }

            // contentEquals compares the whole text, so a message that only contains one of these
            // codes falls through to the presenter branches.
            if (error != null && (error.contentEquals("LOGIN_ERROR_INVALID_PASSWORD") || error.contentEquals("LOGIN_ERROR_LOCKED_OUT"))) {
               login()
            }
            else {
                if (error != null && error.contains("INVALID_NAME")) {
                    getPresenter()?.onApiError(error)
                }
                else if (error != null && !error.contentEquals("Invalid content") && !error.contentEquals("Token already used") ) {
                    getPresenter()?.onApiError(error)
                }
            }
        }

        // Showing takes effect at once, while hiding waits 500 ms. When a hide is followed within
        // 500 ms by a show, the delayed hide still runs after the show.
        @Subscribe
        fun onLoadingContentEvent(event: LoadingContentEvent) {
            Logger.i(BASE_TAG, "onLoadingContentEvent: " + event.isLoading)
            val handler = Handler()
            handler.postDelayed({
                toolBarProgressBar?.visibility = if (event.isLoading) View.VISIBLE else View.GONE
            }, if (event.isLoading) 0 else 500.toLong())
        }
    }

    /**
     * Subclasses must call super.onCreate before setContentView, because both setContentView
     * overrides depend on rootView being inflated here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        Logger.i(BASE_TAG, "onCreate()")
        super.onCreate(savedInstanceState)
        mBundle = savedInstanceState ?: intent?.extras
        // The frame is inflated without a parent, so it stays detached until setContentView hands
        // it to the window.
        rootView = layoutInflater.inflate(R.layout.base_activity, null, true) as RelativeLayout
        errorLayout = rootView?.findViewById(R.id.errorLayout)
        toolbar = rootView?.findViewById(R.id.toolbar)
        tryConnectingTextView = rootView?.findViewById(R.id.tryConnectingTextView)
        connectionProgressBar = rootView?.findViewById(R.id.progressBar)
        toolBarProgressBar = toolbar?.findViewById(R.id.toolBarProgressBar)

        // This only wires the retry button; the live connectivity stream starts in onResume.
        listenToNetworkChanges()
    }

    /**
     * Throws a NullPointerException when the activity had neither saved state nor intent extras.
     */
    fun getBundle(): Bundle {
        return mBundle!!
    }

    /**
     * Every menu item is reported as handled, and only the home item does anything. Subclasses
     * must override this to react to their own items.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        return true
    }

    override fun onResume() {
        super.onResume()
        isInForeground = true

        // Results are delivered on the main thread because onConnected changes view visibility.
        // Stream errors are only printed and end the subscription until the next onResume.
        connectivityDisposable = ReactiveNetwork.observeNetworkConnectivity(this)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    connectivity ->
                    run {
                        Logger.i(BASE_TAG, "observeNetworkConnectivity: " + connectivity.state())
                        onConnected(connectivity.state() == NetworkInfo.State.CONNECTED)
                    }
                }) { throwable -> throwable.printStackTrace() }
        try {
            // Any exception from registration is only printed, so the activity keeps running
            // without bus events.
            BusProvider.register(busEventListener)
        }
        catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    override fun onPause() {
        super.onPause()
        // While paused the activity gets no bus events, so upload progress and API errors reach
        // only the activity in the foreground.
        BusProvider.unregister(busEventListener)
        isInForeground = false
        safelyDispose(connectivityDisposable)
    }

    /**
     * Skips null and already disposed handles, so onPause is harmless even if onResume's
     * subscription never started.
     */
    private fun safelyDispose(disposable: Disposable?) {
        if (disposable != null && !disposable.isDisposed) {
            disposable.dispose()
        }
    }

    override fun setContentView(res: Int) {
        // rootView is passed only so the layout's params resolve against a RelativeLayout;
        // attaching happens in the View overload.
        subView = layoutInflater.inflate(res, rootView, false)
        setContentView(subView!!)
    }

    override fun setContentView(view: View) {
        // Subclass content always goes into childLayout inside the shared frame, never straight
        // into the window.
        val parent = rootView!!.findViewById<View>(R.id.childLayout) as RelativeLayout
        parent.addView(view)
        // The listener runs on every layout pass and posts KeyboardShowEvent each time, even when
        // the state has not changed. KeyboardHelper.isKeyboardShowing is global rather than per
        // activity.
        parent.viewTreeObserver.addOnGlobalLayoutListener {
            val r = Rect()

            parent.getWindowVisibleDisplayFrame(r)

            val screenHeight = parent.rootView.height

            // r.bottom is the position above soft keypad or device button.
            // if keypad is shown, the r.bottom is smaller than that before.
            val keypadHeight = screenHeight - r.bottom

            Logger.i(BASE_TAG, "keypadHeight = $keypadHeight")

            // The keyboard counts as shown when the hidden strip is over 15% of the screen. With a
            // screen height of 2000, r.bottom 1400 gives 600 > 300 and counts as shown, while
            // r.bottom 1900 gives 100 and does not.
            KeyboardHelper.isKeyboardShowing = keypadHeight > screenHeight * 0.15
            BusProvider.post(KeyboardShowEvent(KeyboardHelper.isKeyboardShowing))
        }

        // The whole frame, not the subclass view, becomes the activity content, which keeps the
        // toolbar and error layout on every screen.
        super.setContentView(rootView)
    }

    override fun attachBaseContext(newBase: Context) {
        // Wrapping the base context makes views inflated in this activity go through ViewPump's
        // inflation interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase))
    }

    /**
     * May return null; every presenter call in this class uses a safe call, so a null presenter
     * just drops API error and reconnect callbacks.
     */
    abstract fun getPresenter(): BasePresenter?

    override val baseActivity: BaseActivity get() {
        return this
    }

    /**
     * Shows the error in a one-button alert under the generic alert title, using the api_error
     * text when the message is null.
     */
    override fun onApiError(message: String?) {
        val title = getString(R.string.dialog_alert_title)
        showAlertDialogWithDismiss(title, message ?: getString(R.string.api_error))
    }

    override fun navigateToActivity(intent: Intent) {
            startActivity(intent)
    }

    /**
     * Both the support action bar and the toolbar view are toggled, and the toolbar elevation is
     * set to 0 whether shown or hidden.
     */
    override fun setShowActionBar(show: Boolean) {
        val ab: ActionBar? = supportActionBar

        if (show) {
            ab?.show()
        }
        else {
            ab?.hide()
        }
        toolbar?.visibility = (if (show) View.VISIBLE else View.GONE)
        toolbar?.elevation = 0f
    }

    override fun onBackPressed() {
        if (backClickEnabled) {
            super.onBackPressed()
        }
    }

    /**
     * A CLOSE_ALL result is passed on to this activity's own caller through setResult, so a chain
     * of activities can close together; this one finishes only if uploadCancelDismiss is set.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == SettingsPresenter.CLOSE_ALL) {
            Logger.i(BASE_TAG, "Close All")
            setResult(SettingsPresenter.CLOSE_ALL)
            if (uploadCancelDismiss) {
                finish()
            }
        }
    }

    /**
     * Closes any tracked dialog, then builds a non-cancelable two-button dialog only after the
     * logo load completes, so it appears later, not within this call. On a successful load a null
     * title is replaced by the logo view. When the load fails, a null title leaves the dialog with
     * no title.
     */
    override fun showAlertDialogWithTwoOptions(title: String?, message: String, positiveText: String,
                                               negativeText: String,
                                               positivelistener: DialogInterface.OnClickListener,
                                               negativelistener: DialogInterface.OnClickListener) {

        if (alertDialog != null) {
            if (alertDialog!!.isShowing) {
                alertDialog?.dismiss()
            }
        }

        val builder = AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog)

        val customTitleImageView = layoutInflater.inflate(R.layout.custom_title_dialog_view, null)
        val customTitleImage = customTitleImageView.findViewById<ImageView>(R.id.customTitleImage)
        // Single-tenant builds load the bundled home logo; multi-tenant builds load the logo URL
        // saved in preferences.
        val requestCreator = if (!MyPreferences.isMultiTenant) {
            CustomPicasso.with(FCApp.getApplication()).load(R.drawable.home_logo)
        } else {
            CustomPicasso.with(FCApp.getApplication()).load(MyPreferences.dynamicLogoUrl)
        }
        requestCreator.resize(200, customTitleImage.height).into(customTitleImage, object : Callback {
            override fun onSuccess() {
                MainLooper.runOnMainThread {
                    builder.setCancelable(false)
                            .setMessage(message)
                            .setNegativeButton(negativeText, negativelistener)
                            .setPositiveButton(positiveText, positivelistener)
                    if (title != null) {
                        builder.setTitle(title)
                    }
                    else {
                        builder.setCustomTitle(customTitleImageView)
                    }
                    // The load runs asynchronously, so the activity may be destroyed by the time
                    // it returns; in that case no dialog is shown or stored.
                    if (!this@BaseActivity.isDestroyed) {
                        this@BaseActivity.alertDialog = builder.show()
                    }
                }
            }

            override fun onError() {
                MainLooper.runOnMainThread {
                    builder.setCancelable(false)
                            .setMessage(message)
                            .setNegativeButton(negativeText, negativelistener)
                            .setPositiveButton(positiveText, positivelistener)
                    if (title != null) {
                        builder.setTitle(title)
                    }
                    if (!this@BaseActivity.isDestroyed) {
                        this@BaseActivity.alertDialog = builder.show()
                    }
                }
            }
        })

    }

    override fun showAlertDialogWithTwoOptions(message: String, positiveText: String,
                                               negativeText: String,
                                               positivelistener: DialogInterface.OnClickListener,
                                               negativelistener: DialogInterface.OnClickListener) {
        // A null title selects the logo header from the image load.
        showAlertDialogWithTwoOptions(null, message, positiveText, negativeText, positivelistener, negativelistener)
    }


    /**
     * Closes the tracked alertDialog first. The dialog built here is not stored in alertDialog, so
     * a later call will not close it.
     */
    override fun showAlertDialogWithDismiss(title: String, message: String,
                                            listener: DialogInterface.OnClickListener,
                                            positiveText: String?) {

        if (alertDialog != null) {
            if (alertDialog!!.isShowing) {
                alertDialog?.dismiss()
            }
        }
        // A null button label falls back to the system OK string.
        val btnText = positiveText ?: getString(android.R.string.ok)
        val builder = AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog)
                .setTitle(title)
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton(btnText, listener)
                .create()

        builder.show()
    }

    override fun showAlertDialogWithDismiss(title: String, message: String) {
        // The listener only dismisses, so this variant is a plain informational alert.
        showAlertDialogWithDismiss(title, message,
                DialogInterface.OnClickListener { di, i -> di.dismiss() })
    }

    /**
     * Records the new state and shows either the content or the offline layout after a delay.
     * Worked case: the stored flag is false and connected is true, so the presenter's
     * onReconnected runs, the flag becomes true, and two seconds later the error layout is hidden.
     */
    internal fun onConnected(connected: Boolean) {
        Handler().postDelayed({
            // The check reads the global flag when the 2 s delay ends, not the connected argument,
            // so the most recent report wins if several arrive close together.
            if (FCApp.isConnectedToInternet) {
                Logger.i(BASE_TAG,  "Showing Connection Layout")
                errorLayout?.visibility = View.GONE
                subView?.visibility = View.VISIBLE
            }
            else {
                // The offline layout is shown only in the foreground, while the online state is
                // restored in any case.
                if (isInForeground) {
                    Logger.i(BASE_TAG,  "Showing No Connection Layout")
                    errorLayout?.visibility = View.VISIBLE
                    subView?.visibility = View.GONE
                }

            }
        }, 2000)

        // This must run before the flag is updated below, because it detects the offline-to-online
        // change by comparing the old flag with the new argument.
        if (!FCApp.isConnectedToInternet) {
            if (connected) {
               getPresenter()?.onReconnected()
            }
        }
        FCApp.isConnectedToInternet = connected
    }

    private fun listenToNetworkChanges() {
        Logger.i(BASE_TAG, "listenToNetworkChanges")
        // A tap on the retry text checks connectivity once on a background thread and feeds the
        // result into onConnected, showing the spinner meanwhile.
        tryConnectingTextView?.setOnClickListener {
            object : AsyncTask<Void, Void, Boolean>() {
                override fun onPreExecute() {
                    super.onPreExecute()
                    connectionProgressBar?.visibility = View.VISIBLE
                }

                override fun doInBackground(vararg params: Void?): Boolean {
                    // blockingGet is allowed here only because doInBackground runs off the main
                    // thread.
                    return ReactiveNetwork.checkInternetConnectivity().blockingGet()
                }

                override fun onPostExecute(result: Boolean) {
                    super.onPostExecute(result)
                    onConnected(result)
                    // INVISIBLE keeps the spinner's space in the layout, unlike GONE.
                    connectionProgressBar?.visibility = View.INVISIBLE
                }
            }.execute()
        }
    }

    /**
     * Builds a new non-cancelable upload dialog on every call and repoints numberProgressBar and
     * progressSubText to it, so progress always goes to the newest dialog.
     * MyPreferences.themeColor must be a value Color.parseColor accepts, such as #RRGGBB, or it
     * throws IllegalArgumentException.
     */
    fun showUploadDialog() {
        Logger.i(BASE_TAG, "showUploadDialog")
        val builder = AlertDialog.Builder(this)
        val inflater = this.layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_file_upload, null)
        builder.setView(dialogView).setCancelable(false)
        uploadAlertDialog = builder.create()

        uploadAlertDialog?.window?.setWindowAnimations(R.style.DialogAnimation)

        val uploadingText = dialogView.findViewById<TextView>(R.id.uploadingText)
        val cancelText = dialogView.findViewById<TextView>(R.id.cancelText)
        cancelText.textColor = Color.parseColor(MyPreferences.themeColor)

        numberProgressBar = dialogView.findViewById(R.id.numberProgressBar)
        numberProgressBar?.setProgressTextColor(Color.parseColor(MyPreferences.themeColor))
        numberProgressBar?.setReachedBarColor(Color.parseColor(MyPreferences.themeColor))
        progressSubText = dialogView.findViewById(R.id.progressSubText)

        cancelText.setOnClickListener {
            // cancelGlobalUpload stays true after this, which stops onUploadFileEvent from
            // reopening the dialog for later events.
            FCApp.cancelGlobalUpload = true
            uploadingText.text = "Cancelling upload...please wait"
            Logger.i(BASE_TAG, String.format("onUploadFileEvent. cancelGlobalUpload: %s", FCApp.cancelGlobalUpload))
            // CancelUploadEvent tells the upload code to stop; the dialog is dismissed on the next
            // loop pass and the activity then finishes.
            BusProvider.post(CancelUploadEvent(true))

            if (!isDestroyed) {
                Handler().postDelayed({
                    uploadAlertDialog?.dismiss()
                }, 0)
            }
            FCApp.canCancelUpload = true
            finish()

        }

        // While canCancelUpload is false the cancel control is disabled and hidden, so the user
        // can only wait.
        if (!FCApp.canCancelUpload) {
            cancelText.isEnabled = false
            cancelText.visibility = View.GONE
        }

        uploadAlertDialog?.show()
    }

    /**
     * Fetches the pre-login communities for the saved multi-tenant email. An INVALID_NAME error
     * shows a toast and stops; any other result calls onAddCommunityClicked, which fetches the
     * list again. A failed request shows the API alert.
     */
    private fun preLoginCommunities(sendingMagicLink: Boolean = false) {
        QualeVioApi.run {
            QualeVioApi.getQualeVioEndpoints(
                    ConfigHelper.preLoginUrl)
                                   .getPreLoginCommunities(MyPreferences.multiTenantEmail)
        }
                               .subscribe({ response ->
                       if (response.error && response.errorMessage != null) {
                           if (response.errorMessage!!.contains("INVALID_NAME")) {
                               Toast.makeText(this@BaseActivity, getString(R.string.api_error), Toast.LENGTH_LONG).show()
                               return@subscribe
                           }
                       }
                       onAddCommunityClicked()
               }, { preLoginCommunitiesError -> showAPIAlert() })
    }

    /**
     * Asks Play for review info and launches the in-app review flow only if the request succeeds;
     * a failed request is only logged.
     */
    fun showInAppRateDialog() {
        val manager: ReviewManager = ReviewManagerFactory.create(this)
        val request: Task<ReviewInfo> = manager.requestReviewFlow()
        request.addOnCompleteListener { request ->
            Log.i("HomeFragment", String.format("addOnCompleteListener request isSuccessful: %s", request.isSuccessful))
            if (request.isSuccessful) {
                // We got the ReviewInfo object
                val reviewInfo: ReviewInfo = request.result
                val flow: Task<Void> = manager.launchReviewFlow(this, reviewInfo)
                flow.addOnCompleteListener { _ ->
                    // The review flow has finished; the rating event is logged whatever the result.
                    FCApp.analyticsManager?.logEvent(EventDetails(EventName.POSTED_APP_RATING))
                    Log.i("HomeFragment", "launchReviewFlow addOnCompleteListener")
                }
            } else {
                // There was some problem requesting the review flow.
                Log.i("HomeFragment", "There was some problem loading the review dialog")
            }
        }
    }

    fun onCommunitySwitchSelected(community: Community) {
        // A community with a null id stands for the add-community row in the picker.
        if (community.id == null) { // Add community
            addNewCommunity()
        } else {
            switchToCommunity(community)
        }
    }

    fun addNewCommunity() {
        startActivity(Intent(this, SelectFromCommunitiesActivity::class.java))
    }

    /**
     * Fetches the pre-login communities and opens the selection screen. An INVALID_NAME error
     * shows a toast. Any other error message still falls through to the list check, and a missing
     * list shows the API alert.
     */
    fun onAddCommunityClicked() {
        QualeVioApi.run {
            QualeVioApi.getQualeVioEndpoints(
                    ConfigHelper.preLoginUrl).getPreLoginCommunities(MyPreferences.multiTenantEmail)
        }
                .subscribe({ preLoginCommunitiesResponse ->
                    if (preLoginCommunitiesResponse.error && preLoginCommunitiesResponse.errorMessage != null) {
                        if (preLoginCommunitiesResponse.errorMessage!!.contains("INVALID_NAME")) {
                            Toast.makeText(this@BaseActivity, getString(R.string.api_error), Toast.LENGTH_LONG).show()
                            return@subscribe
                        }
                    }

                    val communities = preLoginCommunitiesResponse.data?.communities
                    if (communities == null) {
                        showAPIAlert()
                        return@subscribe
                    }
                    // Passing MyPreferences.userName with null device id and email makes
                    // showMultipleCommunities put that name under "username".
                    showMultipleCommunities(MyPreferences.userName,
                            null,
                            null,
                            communities,
                            LoginType.MULTI_TENANT_USERNAME)

                }, { error -> showAPIAlert() })
    }

    /**
     * Credentials are saved and endpoints switched only when baseUrl, email and password are all
     * non-null. When any is null, the switch stops with an alert before logout.
     */
    fun switchToCommunity(community: Community) {
        // The spinner is shown while the switch runs; the alert and preLogin paths hide it again.
        connectionProgressBar?.visibility = View.VISIBLE

        val email = community.email
        val password = community.password
        val baseUrl = community.baseUrl
        val id = community.id

        if (baseUrl != null && email != null && password != null) {
            MyPreferences.saveDynamicApiUrl(baseUrl)
            // id is forced non-null; onCommunitySwitchSelected routes only communities with a
            // non-null id here.
            MyPreferences.saveCommunityId(id!!.toString())
            MyPreferences.saveEmail(email)
            MyPreferences.savePassword(password)
            community.baseUrl?.let {
                QualeVioApi.endpoints = QualeVioApi.getQualeVioEndpoints(it)
            }
        }

        // This is the exact opposite of the check above, so preferences are saved only on the path
        // that goes on to log in.
        if (baseUrl == null || email == null || password == null) {
            connectionProgressBar?.visibility = View.GONE
            showAPIAlert()
            return
        }

        // Logout goes through QualeVioApi.endpoints, which by now points at the new community's
        // base URL when one was set.
        QualeVioApi.endpoints.logout()

        QualeVioApi.run {
            // Login targets the new base URL directly and sends the device time zone from
            // DateHelper.
            QualeVioApi.getQualeVioEndpoints(baseUrl!!)
                    .login(email!!, password!!, DateHelper.getTimeZone())
        }
                    .subscribe({ loginResponse ->
                       if (loginResponse.error) {
                           showAPIAlert()
                       }
                       else {
                           // preLogin goes through QualeVioApi.endpoints, which was pointed at the
                           // new community above.
                           QualeVioApi.run { QualeVioApi.endpoints.preLogin() }.subscribe({ preLoginResponse ->
                               val data = preLoginResponse.data
                               if (data != null) {
                                   UserHelper.processPreLoginSettings(data)
                               }

                               connectionProgressBar?.visibility = View.GONE
                               val intent = Intent(this@BaseActivity, HomeActivity::class.java)
                               startActivity(intent)
                               // HomeActivity is started and this activity finished, so back does
                               // not return to the old community screen.
                               finish()
                           }) { exception ->
                               exception.printStackTrace()
                               connectionProgressBar?.visibility = View.GONE
                               showAPIAlert()
                           }
                       }
               }, { error ->
                   MyPreferences.incrementNumberOfNumberOfFailedLogins()
                   BusProvider.post(FailedLoginEvent())
            })
    }

    fun showCommunitySelection(mange: Boolean = false) {
        // Shows the saved communities in a bottom sheet. Tapping one goes through
        // onCommunitySwitchSelected, and the switch row opens the manage screen and closes the
        // sheet.
        val dialog = BottomSheetDialog(this)
        dialog.setContentView(R.layout.select_communities_dialog)

        val listView = dialog.findViewById<RecyclerView>(R.id.list)
        val layout = dialog.findViewById<RelativeLayout>(R.id.switchCommunitiesLayout)
        layout?.setOnClickListener{
            goToManageCommunities()
            dialog.dismiss()
        }
        val adapter = CommunitiesSheetSelectionAdapter(this)
        adapter.onCommunitySelectedListener = object : CommunitiesSheetSelectionAdapter.OnCommunitySelectedListener {
            override fun onCommunitySelected(community: Community) {
                onCommunitySwitchSelected(community)
            }
        }
        listView?.adapter = adapter

        val communities = MyPreferences.savedCommunities
        // A copy of the saved list is handed to the adapter, and a null list becomes an empty one.
        adapter.setData(if (communities != null) ArrayList(communities) else ArrayList<Community>())
        if (!isDestroyed) {
            dialog.show()
        }
        // The picker event is logged even when the sheet is skipped because the activity is
        // destroyed.
        FCApp.analyticsManager?.logEvent(EventDetails(EventName.SHOWED_MULTI_COMMUNITY_PICKER))
    }

    fun showMultipleCommunities(username: String?, deviceId: String?, email: String?,
                                       communities: ArrayList<Community>,
                                       loginType: LoginType) {
        val intent = Intent(this, SelectFromCommunitiesActivity::class.java)
        // The receiving activity gets the communities as one JSON string under "communities".
        intent.putExtra("communities", GsonBuilder().create().toJson(communities))
        intent.putExtra("username", MyPreferences.email)
        intent.putExtra("loginType", loginType.toString())
        // A non-null username replaces MyPreferences.email under "username". Otherwise the email
        // goes under "email" and "username" keeps MyPreferences.email.
        if (username != null) {
            intent.putExtra("username", username)
        } else {
            intent.putExtra("email", email)
        }
        // deviceId is always put, even when null.
        intent.putExtra("deviceId", deviceId)
        startActivity(intent)
    }

    /**
     * Asks for confirmation first; confirming removes the community from both the adapter and
     * saved preferences and logs the unlink.
     */
    fun removeLinkedCommunity(community: Community, adapter: CommunitiesAdapter) {
        val message = getString(R.string.confirm_delete_communitty)
        val positiveText = getString(R.string.confirm)
        val negativeText = getString(R.string.cancel)

        showAlertDialogWithTwoOptions(message,
                positiveText,
                negativeText,
                DialogInterface.OnClickListener { dialogInterface, i ->
                    adapter.removeItem(community)
                    MyPreferences.removeSavedCommunity(community)

                    FCApp.analyticsManager?.logEvent(EventDetails(EventName.UNLINKED_COMMUNITY))
                },
                DialogInterface.OnClickListener { dialogInterface, i -> dialogInterface.dismiss() })
    }

    fun goToManageCommunities() {
        startActivity(Intent(this, ManageCommunitiesActivity::class.java))
    }

    /**
     * Opens the app's store page through the market scheme, and uses the web store page when no
     * app handles that scheme.
     */
    fun goToGooglePlay() {
        val appPackageName = this.packageName
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
        } catch (anfe: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
        }
    }

    /**
     * Offers the feedback survey. Only the yes button saves the rate-app-shown flag; "not now"
     * cancels without saving it.
     */
    fun showNegativeFeedbackDialog() {
        val message = getString(R.string.rate_app_negative_feedback_message)
        val positiveText = getString(R.string.rate_app_negative_yes)
        val negativeText = getString(R.string.rate_app_not_now)

        showAlertDialogWithTwoOptions(null, message, positiveText, negativeText,
            DialogInterface.OnClickListener { dialogInterface, i ->
                goToAppFeedbackSurvey()
                MyPreferences.saveHasShownRateAppDialog(true)

                FCApp.analyticsManager?.logEvent(EventDetails(EventName.PROVIDED_FEEDBACK))
            },
            DialogInterface.OnClickListener { dialogInterface, i ->
                dialogInterface.cancel()
                FCApp.analyticsManager?.logEvent(EventDetails(EventName.CANCELED_GOOGLE_PLAY_REVIEW_DIALOG))
            })
    }

    fun goToAppFeedbackSurvey() {
        // The survey query carries name, email, community, the literal "android" as the OS field
        // and the app version; the values are inserted as they are.
        var ia = String.format("user_name=%s&user_email=%s&user_community_name=%s&user_os_version=%s&user_app_version=%s",
                MyPreferences.name,
                MyPreferences.email,
                MyPreferences.multitenantCommunity,
                "android",
                FCApp.getVersionName())

        WebViewHelper.showWebsite(this, "https://chats.landbot.io/v3/LANDBOT_BOT_ID/index.html?" + ia)
    }

    /**
     * Prompts for a store review. Only the yes button saves the rate-app-shown flag; both buttons
     * log an analytics event.
     */
    fun showRateAppDialog() {
        FCApp.analyticsManager?.logEvent(EventDetails(EventName.SHOWED_GOOGLE_PLAY_REVIEW_DIALOG))
        val message = getString(R.string.rate_app_message)
        val positiveText = getString(R.string.go_to_app_store)
        val negativeText = getString(R.string.rate_app_not_now)

        showAlertDialogWithTwoOptions(null, message, positiveText, negativeText,
                DialogInterface.OnClickListener { dialogInterface, i ->
                    goToGooglePlay()
                    MyPreferences.saveHasShownRateAppDialog(true)

                    FCApp.analyticsManager?.logEvent(EventDetails(EventName.LAUNCH_GOOGLE_PLAY_TO_REVIEW))
                },
                DialogInterface.OnClickListener { dialogInterface, i ->
                    dialogInterface.cancel()
                    FCApp.analyticsManager?.logEvent(EventDetails(EventName.CANCELED_GOOGLE_PLAY_REVIEW_DIALOG))
                })
    }

     /**
      * Shows the generic API error under the standard alert title with a button that only
      * dismisses.
      */
     fun showAPIAlert() {
        val dialogTitle = getString(R.string.dialog_alert_title)
        val dialogMessage = getString(R.string.api_error)
        showAlertDialogWithDismiss(dialogTitle, dialogMessage)
    }

    /**
     * Same generic alert, but the caller's listener runs when the button is pressed.
     */
    fun showAPIAlert(onClickListener: DialogInterface.OnClickListener) {
        val dialogTitle = getString(R.string.dialog_alert_title)
        val dialogMessage = getString(R.string.api_error)
        showAlertDialogWithDismiss(dialogTitle, dialogMessage, onClickListener)
    }

    fun login() {
        Logger.i(BASE_TAG, "Login")
        // Multi-tenant builds go to the intro slides and others to the single-tenant login. The
        // flags start a new task and clear the current one.
        val intent = Intent(this, if (MyPreferences.isMultiTenant) IntroSlidesActivity::class.java else SingleTenantLoginActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT or Intent.FLAG_ACTIVITY_CLEAR_TASK

        startActivityForResult(intent, DeepLinkHelper.CONTAINER_LOGIN_CODE)
        overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out)
        // This activity finishes right after starting login, so the user cannot go back into it.
        finish()
    }

    /**
     * Toggles the up arrow and home icon in the support action bar; onOptionsItemSelected turns
     * the arrow into a back press.
     */
    fun setShowBackClick(show: Boolean) {
        supportActionBar?.setDisplayHomeAsUpEnabled(show)
        supportActionBar?.setDisplayShowHomeEnabled(show)
    }

    fun setShowToolBar(show: Boolean) {
        // Unlike setShowActionBar, this changes only the toolbar view's visibility and leaves the
        // support action bar state alone.
        toolbar?.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun setActionBarColor(color: Int) {
        // Sets the toolbar background through Anko's backgroundColor property; color is a packed
        // ARGB int, not a resource id.
        toolbar?.backgroundColor = color
    }
}
