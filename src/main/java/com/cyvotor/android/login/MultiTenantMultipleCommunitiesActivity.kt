/*
 * Shows the communities a signed-in user can choose from and passes the chosen one on to login.
 * The communities presenter fills the adapter through setCommunities. A tap comes back over the
 * bus as a PostLoginCommunitiesEvent, which is recorded in the shared processedEvents map and then
 * handed to the login presenter. Bus delivery only happens between onResume and onPause. The
 * LoginView members are empty or return null because this screen has no login fields.
 */
package com.cyvotor.android.login

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.recyclerview.widget.RecyclerView

import com.cyvotor.android.api.model.Community
import com.cyvotor.android.base.BaseActivity
import com.cyvotor.android.base.presenter.BasePresenter
import com.cyvotor.android.events.PostLoginCommunitiesEvent
import com.cyvotor.android.helper.BusProvider
import com.cyvotor.android.library.R
import com.cyvotor.android.login.adapter.CommunitiesAdapter
import com.cyvotor.android.login.presenter.LoginPresenter
import com.cyvotor.android.login.presenter.MultiTenantMultipleCommunitiesPresenter
import com.cyvotor.android.login.view.LoginView
import com.cyvotor.android.login.view.MultiTenantMultipleCommunitiesView
import com.squareup.otto.Subscribe

import java.util.HashMap

class MultiTenantMultipleCommunitiesActivity : BaseActivity(), MultiTenantMultipleCommunitiesView, LoginView {
  var list: RecyclerView? = null
  var progressLayout: RelativeLayout? = null

  /**
   * Both presenters get this activity as their view at construction, before onCreate has looked up
   * any views; the views exist only once onCreate reaches the presenters' own onCreate calls.
   */
  var mPresenter = MultiTenantMultipleCommunitiesPresenter(this)
  var mLoginPresenter = LoginPresenter(this)
  var mAdapter = CommunitiesAdapter(this)

  /**
   * Kept in the companion, so the map outlives this activity and is shared by every instance in
   * the process.
   */
  companion object {
    // Ids of the communities the user has already picked
    var processedEvents = HashMap<String, Boolean>()
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    setContentView(R.layout.activity_communities)
    list = findViewById(R.id.list)
    progressLayout = findViewById(R.id.progressLayout)
    mPresenter.onCreate(savedInstanceState)
    mLoginPresenter.onCreate(savedInstanceState)

    // The adapter is a field built up front, so any data set on it before this line is already
    // there when the list attaches it.
    list?.adapter = mAdapter
  }

  override fun setCommunities(communities: MutableList<Community>) {
    mAdapter.setData(communities)
  }

  override fun getPresenter(): BasePresenter {
    return mPresenter
  }

  override fun onResume() {
    super.onResume()
    BusProvider.register(this)
  }

  override fun onPause() {
    super.onPause()
    BusProvider.unregister(this)
  }

  override fun onDestroy() {
    super.onDestroy()
    BusProvider.unregister(this)
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    mPresenter.onActivityResult(requestCode, resultCode, data)
  }

  override fun setShowProgressBar(show: Boolean) {
    progressLayout?.visibility = if (show) View.VISIBLE else View.GONE
  }

  @Subscribe
  fun onClickedOnCommunityEvent(event: PostLoginCommunitiesEvent) {
    val community = event.community

    if (community != null) {
      val id = community.id

      if (id != null) {
        // The key is the id turned into an Int and then into text. Only communities that carry an
        // id are marked, but the login call below runs either way.
        processedEvents[id.toInt().toString()] = true
      }
    }

    mLoginPresenter.postLoginCommunities(event)
  }

  override fun setEnableButton(enable: Boolean) {
  }

  override fun setUIColor(color: Int) {
  }

  override fun animateLogin() {
  }

  override fun setPasswordHintText(text: String) {
  }

  override val clearTextImage: ImageView? get() {
    return null
  }

  override val loginEditText: EditText? get() {
    return null
  }

  override val passwordIcon: ImageView? get() {
    return null
  }

  override val passwordText: EditText? get() {
    return null
  }

  override fun setShowButtonLoading(show: Boolean) {
  }

  override fun setShowNotMember(show: Boolean) {
  }
}
