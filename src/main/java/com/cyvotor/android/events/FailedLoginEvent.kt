/*
 * Has no fields, so an instance carries meaning only through its type.
 */
package com.cyvotor.android.events

class FailedLoginEvent
