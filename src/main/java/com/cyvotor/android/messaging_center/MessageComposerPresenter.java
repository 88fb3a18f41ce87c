/*
 * Presenter for the message composer screen. It keeps the view given to its constructor so it can
 * supply the action bar title from a string resource, and leaves the creation, read-only and
 * API-error hooks empty.
 */
package com.cyvotor.android.messaging_center;

import android.os.Bundle;

import com.cyvotor.android.base.presenter.BasePresenter;
import com.cyvotor.android.base.view.BaseView;
import com.cyvotor.android.library.R;

public class MessageComposerPresenter extends BasePresenter {
    private BaseView mView;

    public MessageComposerPresenter(BaseView mView) {
        super(mView);
        this.mView = mView;
    }

    @Override
    public void onCreateChild(Bundle savedInstanceState) {

    }

    @Override
    public void onReadOnlyAccess() {

    }

    @Override
    public void onApiError(String message) {

    }

    @Override
    public String getActionBarTitle() {
        // The view must already be attached to an activity, because the title comes from that
        // activity's resources.
        return mView.getBaseActivity().getString(R.string.message_composer_title);
    }
}
