/*
 * Declares an empty class whose instances carry no state, only their type.
 */
package com.cyvotor.android.events

class RewardWebViewBackListenerEvent
