/*
 * Holds no state, so code can tell it apart only by its type.
 */
package com.cyvotor.android.events

class ForceShutDownActivity
