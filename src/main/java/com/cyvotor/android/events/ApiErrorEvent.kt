package com.cyvotor.android.events

/**
 * @param error server error message or code, or null for the generic API error.
 */
class ApiErrorEvent(val error: String?)
