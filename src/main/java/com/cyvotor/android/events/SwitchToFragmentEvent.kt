package com.cyvotor.android.events

import androidx.fragment.app.Fragment

/**
 * Asks the home screen to show this fragment.
 */
class SwitchToFragmentEvent(val fragment: Fragment)
