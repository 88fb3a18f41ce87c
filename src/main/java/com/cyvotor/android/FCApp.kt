/*
 * Application subclass that sets up app-wide services when the process starts and exposes them
 * through companion-object fields for the rest of the app. onCreate runs a fixed sequence: secure
 * preferences, the dependency graph, font injection, analytics, crash reporting, screen metrics,
 * the TLS provider, a background login, the cookie store, version info and a daily
 * local-notification worker. Most results land in mutable companion fields, which stay null until
 * onCreate has filled them. The background login reacts to the first connectivity report only and
 * then disposes its own subscription.
 */
package com.cyvotor.android

import android.app.NotificationManager
import android.content.Context
import android.graphics.Point
import android.os.Build
import android.provider.Settings
import android.util.TypedValue
import android.view.Display
import android.view.WindowManager
import androidx.appcompat.app.AppCompatDelegate
import androidx.multidex.MultiDexApplication
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import com.bugsnag.android.Bugsnag
import com.cyvotor.android.analytics.AnalyticsManager
import com.cyvotor.android.analytics.EventDetails
import com.cyvotor.android.analytics.EventName
import com.cyvotor.android.api.QualeVioApi
import com.cyvotor.android.app.AppComponent
import com.cyvotor.android.app.DaggerAppComponent
import com.cyvotor.android.events.FailedLoginEvent
import com.cyvotor.android.helper.BusProvider
import com.cyvotor.android.helper.DateHelper
import com.cyvotor.android.helper.ImageHelper
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.helper.PersistentCookieStore
import com.cyvotor.android.helper.RxUtils
import com.cyvotor.android.library.R
import com.cyvotor.android.notifications.worker.SendLocalNotificationWorker
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork
import com.google.android.gms.security.ProviderInstaller
import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import io.github.inflationx.viewpump.ViewPump
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.net.UnknownHostException
import java.util.Date
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import kotlinx.coroutines.Dispatchers
import unnamed.SecurePreferences

class FCApp : MultiDexApplication() {

    private var connectivityDisposable: Disposable? = null

    override fun onCreate() {

        super.onCreate()

        initializeBranch()

        SecurePreferences.init(this)

        codeCacheDir.setReadOnly()

        // Must be set before initializeCookieStore and initAppVersionAndCode, which read the
        // companion field rather than this.
        application = this

        // Assigns the lateinit component, so nothing may read component before this point; the
        // coroutine dispatchers are handed to the graph here.
        component = DaggerAppComponent.builder()
            .setMainDispatcher(Dispatchers.Main)
            .setDefaultDispatcher(Dispatchers.Default)
            .setIoDispatcher(Dispatchers.IO)
            .setApplication(this)
            .build()

        ViewPump.init(
            ViewPump.builder()
                .addInterceptor(
                    CalligraphyInterceptor(
                        CalligraphyConfig.Builder()
                            .setDefaultFontPath(getString(R.string.font_regular))
                            .setFontAttrId(R.attr.fontPath)
                            .build()
                    )
                )
                .build()
        )

        analyticsManager = AnalyticsManager(this)

        // ANDROID_ID comes back as a string per device and app signing key; the field stays null
        // if the resolver returns none.
        mDeviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

        Bugsnag.start(this)

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)

        // Both this call and the increment below run once per process start, because onCreate runs
        // once per process.
        MyPreferences.saveLastTimeOpenAppDate(Date())

        processScreenSize()

        initializeSSLContext(this)

        initializeSession()

        initializeCookieStore()

        initAppVersionAndCode()

        scheduleWorkers()

        MyPreferences.incrementNumberOfTimeOpeningApp()

        // Logs only whether a push token exists, never the token itself.
        Logger.i("APP", "TOKEN: ${if (MyPreferences.pushToken != null) "set" else "null"}")
    }

    /**
     * Does nothing below API 26 (Android O). Failures are printed and sent to Bugsnag rather than
     * rethrown, so startup continues.
     */
    private fun scheduleWorkers() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            try{
                val manager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                manager.cancel(SendLocalNotificationWorker.NOTIFY_ID)
                // Cancels every WorkManager job of the app, not just the notification worker,
                // before the new request is queued.
                WorkManager.getInstance(applicationContext).cancelAllWork()

                // The repeat interval is one day expressed in milliseconds, 86,400,000 ms.
                val request = PeriodicWorkRequest.Builder(
                    SendLocalNotificationWorker::class.java,
                    TimeUnit.DAYS.toMillis(1),
                    TimeUnit.MILLISECONDS
                ).addTag(WORKER_ID)
                    .build()

                // REPLACE swaps any existing unique work named WORKER_ID for this request.
                WorkManager.getInstance(applicationContext).enqueueUniquePeriodicWork(
                    WORKER_ID,
                    ExistingPeriodicWorkPolicy.REPLACE,
                    request
                )
            } catch (e : Exception){
                e.printStackTrace()
                Bugsnag.notify(e)
            }
        }
    }

    private fun initializeCookieStore() {

        cookieStore = PersistentCookieStore(application)
    }

    /**
     * Flag 0 asks for basic package info only. If application is null, both fields stay null.
     */
    private fun initAppVersionAndCode() {

        versionName = application
            ?.packageManager
            ?.getPackageInfo(application?.packageName ?: "", 0)
            ?.versionName

        versionCode =
            application?.packageManager?.getPackageInfo(application?.packageName ?: "", 0)?.versionCode
    }

    /**
     * Returns early only when all three stored credentials are null; any one of them being set
     * starts the login attempt.
     */
    private fun initializeSession() {

        if (MyPreferences.userName == null && MyPreferences.password == null && MyPreferences.securityToken == null) {
            return
        }

        val observable = ReactiveNetwork
            .observeNetworkConnectivity(this)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())

        connectivityDisposable = observable.subscribe(
            { connectivity ->

                if (connectivity.available()) {
                    try {
                        // Runs preLogin and then login synchronously on an io thread, since both
                        // the subscription and the observation use Schedulers.io().
                        val apiResponse = RxUtils.executeBlockingSafely(
                            QualeVioApi.endpoints.preLogin(),
                            0,
                            tag = "FCApp")

                        QualeVioApi.blockingLogin(apiResponse)
                    }
                    catch(e : UnknownHostException){

                        // Both catch branches log the same analytics event, so a failed login does
                        // not surface as an error here.
                        analyticsManager?.logEvent(EventDetails(EventName.UNKNOWN_HOST_EXCEPTION))
                    }
                    catch (e: Exception) {

                        analyticsManager?.logEvent(EventDetails(EventName.UNKNOWN_HOST_EXCEPTION))
                    }
                }

                // Disposes after the first report whether or not the network was available. Login
                // is therefore attempted at most once per process start.
                connectivityDisposable?.dispose()
            },
            {
                // Errors from the connectivity stream itself are reported through the event bus as
                // a failed login.
                BusProvider.post(FailedLoginEvent())
            }
        )
    }

    /**
     * Reads firstInstallTime in epoch milliseconds and passes today and the install date to
     * DateHelper. It returns null when application is not yet set.
     */
    fun daysFromInstallDate(): Double? {

        val installed = application
            ?.packageManager
            ?.getPackageInfo(application?.packageName ?: "", 0)
            ?.firstInstallTime

        Logger.i("FCAPP", "installed: $installed")

        return if (null != installed) {

            val days = DateHelper.getDaysBetweenDates(Date(), Date(installed))
            Logger.i("FCAPP", "days: $days")
            days
        } else {

            null
        }
    }

    /**
     * If the WindowManager or display is unavailable, the Point keeps its 0,0 default, so both
     * fields become 0 rather than staying null.
     */
    @Suppress("DEPRECATION")
    private fun processScreenSize() {

        val mWindowManager = getSystemService(WINDOW_SERVICE) as? WindowManager
        val display: Display? = mWindowManager?.defaultDisplay
        val size = Point()

        display?.getSize(size)
        screenWidth = size.x
        screenHeight = size.y
    }

    fun initializeSSLContext(mContext: Context) {

        try {
            SSLContext.getInstance("TLSv1.2")
        }
        catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            // Asks Google Play services to update the security provider. It throws when Play
            // services is missing or outdated, and that is caught so startup continues.
            ProviderInstaller.installIfNeeded(mContext.applicationContext)
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * In multi-tenant mode it returns the stored community, which may be null; otherwise it
     * returns the app label.
     */
    fun getCommunityName(): String? {

        return if (MyPreferences.isMultiTenant) {

            MyPreferences.multitenantCommunity
        }
        else {

            getApplicationName()
        }
    }

    fun getApplicationName(): String {

        val applicationInfo = applicationContext.applicationInfo
        val stringId = applicationInfo.labelRes

        // A labelRes of 0 means the label has no string resource, so the literal nonLocalizedLabel
        // is used instead.
        return if (stringId == 0) {

            applicationInfo.nonLocalizedLabel.toString()
        }
        else {

            applicationContext.getString(stringId)
        }
    }

    fun convertDpToPixels(value: Float): Float {

        val metrics = resources.displayMetrics

        // Multiplies by display density, for example 16 dp at density 2.0 gives 32 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, metrics)
    }

    fun convertPixelsToDp(value: Float): Float {

        val metrics = resources.displayMetrics

        // This is the inverse of convertDpToPixels: 32 px at density 2.0 gives 16 dp.
        return value / metrics.density
    }

    companion object {

        /**
         * Serves as both the unique work name and the tag of the notification worker.
         */
        val WORKER_ID : String = "2"

        /**
         * Filled by the companion init block, so it is ready as soon as the class loads, before
         * onCreate.
         */
        lateinit var imageHelper: ImageHelper

        var canCancelUpload: Boolean = true

        var cancelGlobalUpload: Boolean = false

        var isConnectedToInternet = true

        /**
         * Null until processScreenSize runs, and 0 if no display was found.
         */
        var screenWidth : Int? = null

        var screenHeight : Int? = null

        var cookieStore: PersistentCookieStore? = null

        var versionCode: Int? = null

        var versionName: String? = null

        var mDeviceId: String? = null

        /**
         * Starts as an empty string and changes only through setApplicationId or direct
         * assignment.
         */
        var applicationId: String? = ""

        var analyticsManager: AnalyticsManager? = null

        var application: FCApp? = null

        // Getter-style access from Kotlin callers (Java callers reach the properties' own getters)
        @JvmName("applicationOf") fun getApplication() = application
        @JvmName("analyticsManagerOf") fun getAnalyticsManager() = analyticsManager
        @JvmName("applicationIdOf") fun getApplicationId() = applicationId
        @JvmName("applicationIdTo") fun setApplicationId(id: String?) { applicationId = id }
        @JvmName("imageHelperOf") fun getImageHelper() = imageHelper
        @JvmName("screenWidthOf") fun getScreenWidth() = screenWidth
        @JvmName("versionCodeOf") fun getVersionCode() = versionCode
        @JvmName("versionNameOf") fun getVersionName() = versionName
        @JvmName("connectedToInternet") fun isConnectedToInternet() = isConnectedToInternet
        @JvmName("canCancelUploadTo") fun setCanCancelUpload(value: Boolean) { canCancelUpload = value }

        /**
         * Runs once when the companion object is first initialized.
         */
        init {
            imageHelper = ImageHelper()
        }
    }

    fun initializeBranch() {

    }

    /**
     * Reading this before onCreate assigns it throws UninitializedPropertyAccessException.
     */
    lateinit var component: AppComponent
}
