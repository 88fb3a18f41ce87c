/*
 * Pairs a string with a Bundle, and both properties can be reassigned later.
 */
package com.cyvotor.android.events

import android.os.Bundle

class DialogItemClickedEvent(var content: String, var bundle: Bundle) {
}
