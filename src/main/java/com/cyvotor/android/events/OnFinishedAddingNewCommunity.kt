/*
 * Has no fields, and its constructor takes no arguments.
 */
package com.cyvotor.android.events

class OnFinishedAddingNewCommunity
