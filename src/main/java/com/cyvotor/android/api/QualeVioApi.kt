/*
 * Builds Retrofit clients for the app's API and for an S3 base URL, and wraps API observables so
 * that certain failures during a logged-in session log the user in again with blocking calls
 * before the request is retried. getQualeVioEndpoints sets up an OkHttp client with persistent
 * cookies and redirects turned off. It adds two interceptors: RequestInterceptor sets the
 * User-Agent, and ForbiddenInterceptor reads every response, records a Firebase trace, posts error
 * and failed-login events on the bus, and turns a 302 into a RedirectException. run and
 * runAnyResponse deliver results on the main thread. On such errors they call blockingLogin, which
 * sets blockFutureCalls so that run returns empty until the login steps finish, and then they
 * retry. Companion fields hold the shared state, and cookiesStore and httpClient are replaced each
 * time a client is built.
 */
@file:Suppress("DEPRECATION_ERROR")

package com.cyvotor.android.api

import android.util.Log

import com.cyvotor.android.FCApp
import com.cyvotor.android.analytics.EventDetails
import com.cyvotor.android.analytics.EventName
import com.cyvotor.android.api.model.ApiResponse
import com.cyvotor.android.api.model.Community
import com.cyvotor.android.api.model.PreLogin
import com.cyvotor.android.events.ApiErrorEvent
import com.cyvotor.android.events.FailedLoginEvent
import com.cyvotor.android.helper.BusProvider
import com.cyvotor.android.helper.ConfigHelper
import com.cyvotor.android.helper.DateHelper
import com.cyvotor.android.helper.Logger
import com.cyvotor.android.helper.MyPreferences
import com.cyvotor.android.helper.PersistentCookieStore
import com.cyvotor.android.helper.RedirectException
import com.cyvotor.android.helper.RxUtils
import com.cyvotor.android.helper.UserHelper
import com.cyvotor.android.library.R
import com.google.firebase.ktx.Firebase
import com.google.firebase.perf.ktx.performance
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException

import java.io.EOFException
import java.io.IOException
import java.net.CookieManager
import java.net.CookiePolicy
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.nio.charset.Charset
import java.util.HashMap
import java.util.concurrent.TimeUnit

import okhttp3.Interceptor
import okhttp3.JavaNetCookieJar
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/**
 * All state and behaviour live in the companion object, so callers use the class statically and
 * never need an instance.
 */
class QualeVioApi {

    companion object {
        const val TAG = "QualeVioApi"
        /**
         * run and runAnyResponse write the start time in milliseconds here, keyed by the lambda's
         * toString(), so a later call with the same lambda string overwrites the earlier entry.
         */
        var map = HashMap<String, Long>()
        /**
         * Companion fields initialise in order, so this value is replaced almost at once: building
         * Endpoints below calls getQualeVioEndpoints, which assigns a new PersistentCookieStore.
         */
        var cookiesStore: PersistentCookieStore? = FCApp.cookieStore
        
        const val SESSION_EXPIRATION_DURATION: Int = 600000  //10 minutes(600,000 milliseconds)
        /**
         * retry(2) resubscribes at most twice, so a request is attempted up to three times in
         * total.
         */
        const val NUMBER_OF_ERROR_RETRIES: Long = 2
        
        /**
         * Both start from the same base URL. updateQualeVioEndpoints later replaces only
         * Endpoints.
         */
        var Endpoints: QualeVioApiEndpoints = getQualeVioEndpoints(ConfigHelper.baseUrl)
        /**
         * The JvmName annotations give Java callers distinct accessor names, because this
         * property, Endpoints and getEndpoint() would otherwise all compile to
         * getEndpoints/setEndpoints and clash on the JVM.
         */
        var endpoints: QualeVioApiEndpoints
            @JvmName("endpointsValue") get() = Endpoints
            @JvmName("endpointsTo") set(value) { Endpoints = value }
        @JvmName("endpointsOf") fun getEndpoints() = Endpoints
        @JvmName("cookiesStoreOf") fun getCookiesStore() = cookiesStore
        var adminEndpoints: QualeVioApiEndpoints = getQualeVioEndpoints(ConfigHelper.baseUrl)
        /**
         * The !! makes FCApp.application a precondition: if it is null when the companion is first
         * touched, initialisation throws NullPointerException. This client uses whatever
         * cookiesStore the adminEndpoints build above left behind.
         */
        var awsEndpoints: AWSEndpoints = getAWSEndpoints(FCApp.application?.resources?.getString(R.string.s3_base_url)!!)
        /**
         * Only run checks this flag, and runAnyResponse ignores it. It is true only while
         * blockingLogin(preLogin) is running.
         */
        var blockFutureCalls: Boolean = false

        /**
         * Holds the client from the most recent getQualeVioEndpoints call, which includes the one
         * made from blockingLogin for the pre-login URL.
         */
        var httpClient: OkHttpClient? = null

        /**
         * Unlike the API client, this one keeps OkHttp's default timeouts and redirect following
         * and adds only RequestInterceptor, so S3 responses skip ForbiddenInterceptor's checks and
         * events.
         */
        fun getAWSEndpoints(url: String): AWSEndpoints {
            Log.i(TAG, "QualeVioApiEndpoints get()")

            val builder = OkHttpClient.Builder()

            // Cookies go through a CookieManager backed by the persistent cookie store
            val cookieManager = CookieManager(cookiesStore, CookiePolicy.ACCEPT_ALL)
            val cm = CookieManager()
            cm.setCookiePolicy(CookiePolicy.ACCEPT_ALL)
            builder.cookieJar(JavaNetCookieJar(cookieManager))

            builder.interceptors().add(RequestInterceptor())

            QualeVioApiTestDep.addTestInterceptor(builder)

            val client = builder.build()

            // Retrofit calls made through this adapter execute on Schedulers.io(), so their errors
            // and results arrive on io threads unless the caller uses observeOn.
            val rxAdapter = RxJavaCallAdapterFactory.createWithScheduler(Schedulers.io())
            val retrofit = Retrofit.Builder()
                    .baseUrl(url)
                    .addCallAdapterFactory(rxAdapter)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(client)
                    .build()

            return retrofit.create(AWSEndpoints::class.java)
        }

        /**
         * Each call replaces the shared cookiesStore and httpClient as a side effect. With
         * interceptors set to false, the client sends no custom User-Agent and skips all response
         * checks, so a 302 is returned as is rather than thrown.
         */
        fun getQualeVioEndpoints(url: String, interceptors: Boolean = true): QualeVioApiEndpoints {
            Log.i(TAG, "QualeVioApiEndpoints: $url")

            val builder = OkHttpClient.Builder()
                    .connectTimeout(100, TimeUnit.SECONDS)
                    .readTimeout(100, TimeUnit.SECONDS)

            // Cookies go through a CookieManager backed by the persistent cookie store
            cookiesStore = PersistentCookieStore(FCApp.application)
            val cookieManager = CookieManager(cookiesStore, CookiePolicy.ACCEPT_ALL)
            val cm = CookieManager()
            cm.setCookiePolicy(CookiePolicy.ACCEPT_ALL)
            builder.cookieJar(JavaNetCookieJar(cookieManager))
            // Redirects are not followed, so a 302 reaches ForbiddenInterceptor, where it becomes
            // a RedirectException that makes run() and runAnyResponse() log in again.
            builder.followRedirects(false)

            // ForbiddenInterceptor is added first, so it is the outer one. Its chain.proceed
            // passes through RequestInterceptor, and any exception it throws becomes the error of
            // the caller's observable.
            if (interceptors) {
                builder.interceptors().add(ForbiddenInterceptor())
                builder.interceptors().add(RequestInterceptor())
            }

            QualeVioApiTestDep.addTestInterceptor(builder)

            httpClient = builder.build()

            QualeVioApiTestDep.addClient(httpClient as OkHttpClient)
            
            val rxAdapter = RxJavaCallAdapterFactory.createWithScheduler(Schedulers.io())
            val retrofit = Retrofit.Builder()
                    .baseUrl(url)
                    .addCallAdapterFactory(rxAdapter)
                    .addConverterFactory(GsonConverterFactory.create())
                    .client(httpClient)
                    .build()
            return retrofit.create(QualeVioApiEndpoints::class.java)
        }

        /**
         * The !! makes a stored dynamicUrl a precondition. Retrofit also rejects a base URL that
         * doesn't end in "/" with IllegalArgumentException.
         */
        fun updateQualeVioEndpoints() {
            val dynamicUrl = MyPreferences.dynamicUrl
            Endpoints = getQualeVioEndpoints(dynamicUrl!!)
        }

        /**
         * Fetches preLogin synchronously on the calling thread. Any exception, including one from
         * the overload, ends as a FailedLoginEvent, and an unknown host is also logged to
         * analytics.
         */
        fun blockingLogin() {
            try {
                val preLogin = RxUtils.executeBlockingSafely(Endpoints.preLogin(), tag = "QualeVioAPI")
                blockingLogin(preLogin)
            } catch (e: UnknownHostException) {
                FCApp.analyticsManager?.logEvent(EventDetails(EventName.UNKNOWN_HOST_EXCEPTION))
                BusProvider.post(FailedLoginEvent())
            } catch (e: Exception) {
                BusProvider.post(FailedLoginEvent())
            }
        }

        // Logs in with blocking calls while further run() calls are blocked.
        fun blockingLogin(preLogin: ApiResponse<PreLogin>?) {
            Logger.i(TAG, String.format("preLogin: %s",
                    (preLogin?.data?.loggedinUser != null)))

            preLogin?.let {
                // If preLogin is present but its data is null, the !! throws here, before
                // blockFutureCalls is set.
                UserHelper.processPreLoginSettings(it.data!!)
            }

            // While this is true, every run() call returns Observable.empty(), so subscribers get
            // onCompleted with no item.
            blockFutureCalls = true

            Logger.i(QualeVioApi.TAG, "blockingLogin")

            // Without a logged-in user, log in with the saved user name and password,
            // or else with the saved security token
            if (MyPreferences.userName != null && MyPreferences.password != null && (preLogin?.data?.loggedinUser == null)) {
                // This branch needs both the saved user name and the password. The token branch
                // below is tried only when that pair is incomplete.
                RxUtils.executeBlockingSafely(Endpoints.login(MyPreferences.userName!!, MyPreferences.password!!, DateHelper.getTimeZone()))
                MyPreferences.setVerifiedSession(false)
                
            } else if (MyPreferences.securityToken != null && (preLogin?.data?.loggedinUser == null)) {
                RxUtils.executeBlockingSafely(Endpoints.containerLogin(MyPreferences.securityToken!!), tag = "QualeVioAPI")
            }

            preLogin?.data?.loggedinUser?.let {
                // Building this client also replaces the shared httpClient and cookiesStore with
                // new ones.
                val endpoints = getQualeVioEndpoints(ConfigHelper.preLoginUrl)
                val observable = endpoints.getPreLoginCommunities(preLogin.data!!.loggedinUser?.email)
                        .observeOn(AndroidSchedulers.mainThread())
                // The subscription is asynchronous: the request runs on an io thread and this
                // callback runs on the main thread, so blockFutureCalls is usually reset before
                // the callback runs.
                observable.subscribe({
                    response ->
                    if (MyPreferences.password != null) {
                        MyPreferences.password?.let { password ->
                            val community = Community()
                            community.email = MyPreferences.email
                            community.password = password
                            community.baseUrl = MyPreferences.dynamicUrl
                            community.name = MyPreferences.multitenantCommunity
                            community.id = MyPreferences.communityId?.toInt()
                            MyPreferences.addSavedCommunity(community)
                        }
                    }
                    preLogin.data?.loggedinUser?.let {
                        it.firstName?.let { name -> MyPreferences.saveName(name) }
                        it.email?.let { email -> MyPreferences.saveEmail(email) }
                        FCApp.analyticsManager?.storeUserProfile(it, response.data?.communities)
                        // The community count is saved only when the response lists communities,
                        // so a null list leaves the earlier count in place.
                        response.data?.communities?.size?.let { size -> MyPreferences.saveNumberOfCommunities(size) }
                    }
                }, {
                    // A failure here is only logged. It posts no FailedLoginEvent and doesn't
                    // affect the login that already ran.
                    Logger.i(TAG, String.format("getPreLoginCommunities error: %s", it))
                })
            }

            blockFutureCalls = false
        }

        fun <T> run(body: () -> Observable<ApiResponse<T>>): Observable<ApiResponse<T>> {
            // While blockingLogin holds the flag, body() is never called and the request is
            // dropped.
            if (blockFutureCalls) {
                return Observable.empty()
            }

            if (!FCApp.isConnectedToInternet()) {
                // When offline, the caller gets one default ApiResponse straight away, and body()
                // is never called.
                return Observable.just(ApiResponse())
            }

            val time = System.currentTimeMillis()
            map[body.toString()] = time

            return body()
                    .doOnError {
                        // When no user is logged in, any error posts the generic api_error message
                        // and nothing logs in again.
                        if (!UserHelper.isUserLoggedIn())  {
                            Logger.i(TAG, "Exception: Did not satisfy the if condition")
                            BusProvider.post(ApiErrorEvent(FCApp.application?.getString(R.string.api_error)))
                        }
                        
                        // This runs on the thread that emits the error, an io thread for these
                        // Retrofit observables, so the blocking login doesn't block the main
                        // thread. The retry then runs with the new session cookies. A logged-in
                        // error of another type, such as a JSON parse failure, is retried
                        // silently.
                        if ((it is HttpException || it is RedirectException || it is EOFException || it is SocketTimeoutException || it is SocketException) && UserHelper.isUserLoggedIn()) {
                            Logger.i(TAG, "Exception: Login User....")
                            blockingLogin()
                        }
                    }
                    .retry(NUMBER_OF_ERROR_RETRIES)
                    .observeOn(AndroidSchedulers.mainThread())
        }

        // This method does not assume an ApiResponse type
        fun <T> runAnyResponse(body: () -> Observable<out T?>): Observable<out T?> {
            // Offline, this emits a single null. Unlike run, it doesn't check blockFutureCalls, so
            // these calls still go out during a login.
            if (!FCApp.isConnectedToInternet()) {
                return Observable.just(null)
            }

            val time = System.currentTimeMillis()
            map[body.toString()] = time

            return body()
                    .doOnError {
                        // Elapsed milliseconds since runAnyResponse was called. For example, a start
                        // at 1000 and a failure at 4500 log timeAfter 3500.
                        val timeAfter = System.currentTimeMillis() - time
                        Logger.i(TAG, String.format("doOnError:%s, timeAfter: %s, body: %s,", it, timeAfter, body.toString()))
                        // Unlike run, an error while logged out posts no ApiErrorEvent and is only
                        // logged.
                        if ((it is HttpException  || it is RedirectException  || it is EOFException || it is SocketTimeoutException || it is SocketException) && UserHelper.isUserLoggedIn()) {
                            Logger.i(TAG, "Exception: Login User....")
                            blockingLogin()
                        } else {
                            Logger.i(TAG, "Exception: Did not satisfy the if condition")
                        }
                    }.retry(NUMBER_OF_ERROR_RETRIES).observeOn(AndroidSchedulers.mainThread())
        }


        fun getUserAgent(): String {
            // A multi-tenant install gives, for example, "QualeVio-MultiTenant-Android-V" followed
            // by the versionName.
            val type = if (!MyPreferences.isMultiTenant) "SingleTenant" else "MultiTenant"
            val versionName = FCApp.application?.packageManager?.getPackageInfo(FCApp.application?.packageName!!, 0)?.versionName
            // This gives "QualeVio-SingleTenant-Android-V" followed by versionName. A null
            // versionName is formatted as "null".
            val userAgent = String.format("QualeVio-%s-Android-V%s" , type, versionName)
            Logger.i(TAG, "UserAgent: " + userAgent)
            return userAgent
        }

        
        /**
         * Sends the request, checks the response and returns it unchanged unless processResponse
         * throws.
         */
        class ForbiddenInterceptor : Interceptor {
            @Throws(RedirectException::class, IOException::class)
            override fun intercept(chain: Interceptor.Chain): Response {
                val request = chain.request()
                val response = chain.proceed(request)

                if (request != null)  {
                    processResponse(request, response)
                }

                return response
            }

            @Throws(RedirectException::class, IOException::class)
            private fun processResponse(request: Request, response: Response ) {
                // The trace starts after chain.proceed has returned, so it covers reading and
                // parsing the body, not the network round trip.
                var trace = Firebase.performance.newTrace("fc_api_call_trace")
                trace.start()
                MyPreferences.userId?.let { trace.putAttribute("user_id", it) }
                MyPreferences.communityId?.let { trace.putAttribute("community_id", it) }
                request.url().pathSegments().firstOrNull()?.let { trace.putAttribute("path", it) }

                Logger.i(TAG, String.format("this is processResponse(): %s", request.url().toString()))

                val builder = GsonBuilder()
                val gson = builder.create()

                val source = response.body()?.source()
                // This buffers the whole body, and reading a clone of the buffer leaves the
                // original unread, so Retrofit's converter can still parse the body downstream.
                source?.request(Long.MAX_VALUE)
                val responseBodyString = source?.buffer()?.clone()?.readString(Charset.forName("UTF-8"))

                trace.putAttribute("response_code", response.code().toString())

                Logger.i(TAG, String.format("responseBodyString: %s", responseBodyString))
                // A body that isn't valid JSON gives obj null instead of failing the call, and
                // then only the status-code and string checks apply.
                val obj = try {
                    gson.fromJson(responseBodyString, ApiResponse::class.java)
                } catch (e: JsonParseException) {
                    null
                }

                if (response.code() == 302) {
                    Logger.i(TAG, String.format("Error: %s", responseBodyString))
                    responseBodyString?.let { trace.putAttribute("response_error", it) }
                    trace.stop()
                    // Throwing here fails the call, and run or runAnyResponse treat a
                    // RedirectException as a reason to log in again.
                    throw RedirectException()
                }  else if (response.code() == 404) {
                    Logger.i(TAG, String.format("Error: %s", responseBodyString))
                    // The 404 response still reaches the caller. The event carries the server's
                    // message, which is null when the body wasn't parsed.
                    BusProvider.post(ApiErrorEvent(obj?.errorMessage))

                    responseBodyString?.let { trace.putAttribute("response_error", it) }
                    trace.stop()
                    return
                }

                // These string checks apply to any status code, including 200. Because of
                // ignoreCase, a body containing "TOKEN EXPIRED" also matches.
                if (responseBodyString != null &&
                        (responseBodyString.contains("LOGIN_ERROR_INVALID_PASSWORD")
                                || responseBodyString.contains("LOGIN_ERROR_INVALID_NAME")
                                || responseBodyString.contains("Token expired", ignoreCase = true))) {
                    // Every match clears the stored user and password. Only an invalid name also
                    // counts a failed login and posts FailedLoginEvent, while an invalid password
                    // or expired token is reset silently.
                    UserHelper.resetUserAndPassword()
                    trace.putAttribute("response_error", "LOGIN_ERROR_INVALID_PASSWORD")

                    if (responseBodyString.contains("LOGIN_ERROR_INVALID_NAME")) {
                        trace.putAttribute("response_error", "LOGIN_ERROR_INVALID_NAME")
                        MyPreferences.incrementNumberOfNumberOfFailedLogins()
                        BusProvider.post(FailedLoginEvent())
                    }

                    trace.stop()
                    return
                } else if (response.code() == 500 || response.code() == 503) {
                    trace.putAttribute("response_error", "HTTP_INTERNAL_ERROR or HTTP_UNAVAILABLE")
                    trace.stop()
                    return
                }

                // Handle some of the special errors
                obj?.let {
                    if (it.error) {
                        if (obj.errorMessage != null) {
                            // These two error kinds return before any event is posted.
                            if ((obj.errorMessage?.contentEquals("PASSWORDLESS_LOGIN_MULTIPLE_COMMUNITIES")) == true) {
                                trace.stop()
                                return
                            }
                        }

                        if (obj.errorType == "ADDRESS_NEEDED") {
                            trace.stop()
                            return
                        }

                        obj.errorMessage?.let { it1 -> trace.putAttribute("response_error", it1) }

                        Logger.i(TAG, String.format("Error: %s", obj))
                        // Example: a /login response with errorType "INVALID" counts a failed
                        // login and posts FailedLoginEvent. With "USER_LOCKED_OUT", or with a null
                        // errorType, it does neither.
                        if ((request.url().encodedPath().contains("/login") || request.url().encodedPath().contains("/preLoginCommunities") ||
                                        request.url().encodedPath().contains("/passwordlessToken/generate") || request.url().encodedPath().contains("/secretToken/generate"))  && obj?.errorType != null && !obj.errorType!!.contains("LOCKED_OUT")) {
                            MyPreferences.incrementNumberOfNumberOfFailedLogins()
                            BusProvider.post(FailedLoginEvent())
                        }

                        // This applies to every path, so a failed login also posts an
                        // ApiErrorEvent. Errors whose errorType is null post nothing.
                        if (obj?.errorType != null && !obj.errorType!!.contains("LOCKED_OUT")) {
                            obj.errorMessage?.let { trace.putAttribute("response_error", it) }
                            BusProvider.post(ApiErrorEvent(obj.errorMessage))
                        }
                    }
                }

                trace.stop()
                return
            }
        }

        /**
         * getUserAgent is called again for every request. addHeader appends a value, so a
         * User-Agent already on the request is kept next to this one.
         */
        class RequestInterceptor : Interceptor {

            @Throws(IOException::class)
            override fun intercept(chain: Interceptor.Chain): Response {
                val original = chain.request()

                // Request customization: add request headers
                val requestBuilder = original.newBuilder().addHeader("User-Agent", QualeVioApi.getUserAgent())

                val request = requestBuilder.build()
                val response = chain.proceed(request)

                return response
            }
        }

    }
}
