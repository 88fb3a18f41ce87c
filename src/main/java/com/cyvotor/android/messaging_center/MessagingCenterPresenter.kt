/*
 * Screen logic that only supplies the action bar title, taken from MyPreferences.messagesLabel;
 * the read-only, child-creation and API-error hooks are left empty.
 */
package com.cyvotor.android.messaging_center

import android.os.Bundle
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.base.view.BaseView
import com.cyvotor.android.helper.MyPreferences

class MessagingCenterPresenter(view: BaseView) : BasePresenter(view) {
    var mView = view

    override fun  onReadOnlyAccess() {  }
    override fun onCreateChild(savedInstance: Bundle?) {  }
    override fun onApiError(error: String) {  }
    override fun getActionBarTitle() = MyPreferences.messagesLabel

}
