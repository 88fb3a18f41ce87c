package com.cyvotor.android.helper

import java.io.IOException

/**
 * Thrown from an OkHttp interceptor when the server redirects an API call, which means the
 * session has ended and the member must log in again.
 */
class RedirectException : IOException()
