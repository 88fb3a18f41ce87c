package com.cyvotor.android.dialogs.view

import android.app.Activity

interface IDialogView {

    /**
     * Implementers may return null here, so callers must check before using it.
     */
    val activity: Activity?
}
