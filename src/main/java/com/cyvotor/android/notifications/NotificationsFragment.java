/*
 * Shows the user's notifications in a list and opens the matching screen when one is tapped.
 * onCreateView inflates the layout, wires the adapter and footer in setView, starts the alert task
 * and requests up to 500 notifications through the Rx API. The result is formatted and posted on
 * the bus as a NotificationEvent, which populateListView receives because the fragment registers
 * itself. populateListView keeps only content and uploaded-file interaction types, then fills the
 * adapter or shows the empty message, and hides the spinner. The fragment unregisters from the bus
 * in onDestroy.
 */
package com.cyvotor.android.notifications;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.cyvotor.android.FCApp;
import com.cyvotor.android.activity.ActivityDetailActivity;
import com.cyvotor.android.activity.MemberForumActivity;
import com.cyvotor.android.analytics.EventDetails;
import com.cyvotor.android.analytics.EventName;
import com.cyvotor.android.analytics.EventProperty;
import com.cyvotor.android.api.QualeVioApi;
import com.cyvotor.android.api.model.ApiResponse;
import com.cyvotor.android.api.model.Notification;
import com.cyvotor.android.api.model.NotificationBean;
import com.cyvotor.android.api.model.NotificationType;
import com.cyvotor.android.api.model.PostLogin;
import com.cyvotor.android.events.HomeViewChangedEvent;
import com.cyvotor.android.events.NotificationEvent;
import com.cyvotor.android.helper.ActivitiesHelper;
import com.cyvotor.android.helper.BusProvider;
import com.cyvotor.android.helper.Logger;
import com.cyvotor.android.home.HomeActivity;
import com.cyvotor.android.library.R;
import com.cyvotor.android.notifications.adapter.NotificationAdapter;
import com.cyvotor.android.rewards.RewardActivity;
import com.squareup.otto.Subscribe;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.ArrayList;

import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class NotificationsFragment extends Fragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    private View view;
    private View footerView;
    private PostLogin postFetchResponse;
    private NotificationAdapter adapter;
    /**
     * Never executed here; it is kept for its formatNotifications helper.
     */
    private NotificationAsyntask notificationAsyn;

    private AlertAsynTask alertAsyn;
    /**
     * Cleared after each load or error and read by onScroll; no code here sets it to true.
     */
    private boolean isLoading;
    private AVLoadingIndicatorView progressBar;
    /**
     * Set once a load result has been shown; onResume clears it, and onScroll reads it.
     */
    private boolean isCompleteDataFetched = false;
    /**
     * Offset given to the task; it stays 0.
     */
    private int index = 0;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.notification, container, false);
        // setView needs view, so it must come after the inflate.
        setView();
        alertAsyn = new AlertAsynTask(getActivity(), false, false);
        alertAsyn.execute();
        progressBar = (AVLoadingIndicatorView) view.findViewById(R.id.progressBar);
        // The spinner stays visible until populateListView hides it, either after a result or on
        // the error path.
        progressBar.setVisibility(View.VISIBLE);
        notificationAsyn = new NotificationAsyntask(getActivity(), index, 500, true);
        loadNotifications();
        // Registering after loadNotifications still catches the result, because the result is
        // delivered on the main thread, which is busy in onCreateView until it returns.
        BusProvider.Companion.register(this);
        HomeViewChangedEvent homeViewChangedEvent = new HomeViewChangedEvent();
        BusProvider.Companion.post(homeViewChangedEvent);

        return view;
    }

    public void loadNotifications() {
        // The request asks for up to 500 items in one call. Messages are formatted before the
        // event is posted, so the list receives ready Spannables. On error the throwable is
        // logged and populateListView is called with null, which shows the error and hides the spinner.
        QualeVioApi.Companion.getEndpoints().getNotifications(500)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<ApiResponse<Notification>>() {
                    @Override
                    public void call(ApiResponse<Notification> notificationResponse) {
                        Logger.Companion.i("Loaded Notifications", "");
                        Notification notificationList = notificationResponse.getData();
                        if (notificationList != null) {
                            notificationAsyn.formatNotifications(notificationList.getNotifications(), notificationList.getNotificationsCount());
                        }
                        // Posted even when data is null; populateListView then shows the
                        // no-notifications text.
                        BusProvider.Companion.post(new NotificationEvent(notificationList));
                        FCApp.Companion.getAnalyticsManager().logEvent(new EventDetails(EventName.LOADED_NOTIFICATIONS)
                                .withProperties(EventProperty.Companion.getLoadedNotificationsProperties((notificationList != null &&  notificationList.getNotifications() != null) ? notificationList.getNotifications().size() : 0)));
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        Logger.Companion.e("NotificationsFragment", throwable.toString());
                        // The request is not cancelled when the fragment goes, so it may fail after
                        // the fragment is detached; getString would then throw.
                        if (isAdded()) {
                            populateListView(null);
                        }
                    }
                });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public PostLogin getPostFetchResponse() {
        return postFetchResponse;
    }

    public void setPostFetchResponse(PostLogin postFetchResponse) {
        this.postFetchResponse = postFetchResponse;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusProvider.Companion.unregister(this);
    }

    /**
     * Set listener for list items
     */

    private void setView() {
        FCApp fcApp = (FCApp) getActivity().getApplication();
        PostLogin bean = getPostFetchResponse();
        TextView notificationHeader = (TextView) view.findViewById(R.id.title);

        LayoutInflater inf = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        footerView = inf.inflate(R.layout.layout_loading_footer, null);

        adapter = new NotificationAdapter(getActivity());

        ListView listView = (ListView) view.findViewById(R.id.list_view_notification);
        listView.setOnItemClickListener(this);
        // The footer is added before setAdapter, which older Android versions require, or they
        // throw IllegalStateException.
        listView.addFooterView(footerView);
        listView.setAdapter(adapter);

        // The header takes the server label only if setPostFetchResponse ran before onCreateView;
        // otherwise the layout's own text stays.
        if (notificationHeader != null) {
            if (bean != null) {
                if (bean.getLabels() != null) {
                    notificationHeader.setText(bean.getLabels().getNOTIFICATIONS());
                }
            }
        }
    }

    @Subscribe
    public void populateListView(NotificationEvent event) {

        // A null event means the request failed: a toast is shown and the spinner stops, and the
        // list is left as it was.
        if (event == null) {
            Toast.makeText(getContext(), getString(R.string.api_error), Toast.LENGTH_LONG).show();
            isLoading = false;
            progressBar.setVisibility(View.GONE);
            return;
        }

        Notification list = event.getNotification();
        TextView noNotificationView = (TextView) view.findViewById(R.id.no_notification_textview);

        if (list != null) {
            if (list != null) {
                ArrayList<NotificationBean> notiList = list.getNotifications();
                // filterOutNotifications returns an empty list, never null, when nothing matches.
                ArrayList<NotificationBean> filterNotiList = filterOutNotifications(notiList);
                if (filterNotiList != null) {
                    // Example: 10 items, none of them content or file interactions, filter down to
                    // size 0, so the list is hidden and the empty text is shown.
                    if(filterNotiList.size() == 0) {
                        view.findViewById(R.id.list_view_notification).setVisibility(View.GONE);
                        noNotificationView.setVisibility(View.VISIBLE);
                        noNotificationView.setText(getString(R.string.no_notifications_to_display));
                        isCompleteDataFetched = true;
                    } else {
                        adapter.addNotificationsList(filterNotiList);
                        adapter.notifyDataSetChanged();
                        // The scroll listener is attached only while the adapter holds at most 20
                        // rows.
                        if (adapter.getCount() <= 20) {
                            ListView listView = (ListView) view.findViewById(R.id.list_view_notification);
                            listView.setOnScrollListener(this);
                        }
                    }
                    if((filterNotiList != null) && filterNotiList.isEmpty()) {
                        setShowEmptyView(true);
                    }
                } else {
                    view.findViewById(R.id.list_view_notification).setVisibility(View.GONE);
                    noNotificationView.setVisibility(View.VISIBLE);
                    isCompleteDataFetched = true;
                }
            } else {
                setShowEmptyView(true);
            }
        } else {
            noNotificationView.setVisibility(View.VISIBLE);
            noNotificationView.setText(getString(R.string.no_notifications_to_display));
            isCompleteDataFetched = true;
        }
        // This shared tail runs for every non-null event: the footer and spinner are hidden and
        // loading is cleared.
        showHideFooterView(false);
        isLoading = false;
        progressBar.setVisibility(View.GONE);
    }

    /**
     * true shows the empty text and hides the list, false does the reverse, and either way the
     * data is marked complete.
     */
    private void setShowEmptyView(boolean bflag) {

        TextView noNotificationTextview = (TextView) view.findViewById(R.id.no_notification_textview);
        noNotificationTextview.setText(getString(R.string.no_notifications_to_display));
        noNotificationTextview.setVisibility((bflag) ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.list_view_notification).setVisibility((bflag) ? View.GONE : View.VISIBLE);
        isCompleteDataFetched = true;
    }

    /**
     * Keeps beans of seven types (comments, likes and ratings on content and on uploaded files) in
     * their original order, and drops null beans, null types and all other types. Example:
     * [CONTENT_LIKE, UNLOCK_GEO_LOCATION, null] yields [CONTENT_LIKE].
     */
    public ArrayList<NotificationBean> filterOutNotifications(ArrayList<NotificationBean> notiList) {

        ArrayList<NotificationBean> filterNotiList = new ArrayList<NotificationBean>();
        if (notiList != null) {
            for (NotificationBean bean : notiList) {
                if (bean != null
                        && bean.getType() != null
                        && (bean.getType() ==  NotificationType.CONTENT_COMMENT
                        || bean.getType() == NotificationType.CONTENT_LIKE
                        || bean.getType() == NotificationType.CONTENT_RATING
                        || bean.getType() == NotificationType.CONTENT_COMMENT_LIKE
                        || bean.getType() == NotificationType.UPLOADED_FILE_LIKE
                        || bean.getType() == NotificationType.UPLOADED_FILE_RATING
                        || bean.getType() == NotificationType.UPLOADED_FILE_COMMENT)) {
                    filterNotiList.add(bean);
                }
            }
        }
        return filterNotiList;
    }

    /**
     * Codes 1000, 1026 and 1025 are ignored. A 302 restarts HomeActivity with CLEAR_TOP and
     * SINGLE_TOP and the action "session expired", so an existing instance in the back stack is
     * brought forward rather than duplicated. Other codes and other throwables only print their
     * stack trace. The spinner is hidden in every case, null included.
     */
    public void handleError(Throwable ex) {
        if (ex != null) {
            ex.printStackTrace();
            if (ex instanceof RestException) {
                RestException restEx = (RestException) ex;
                if (1000 != restEx.getHttpStatusCode()
                        && 1026 != restEx.getHttpStatusCode()
                        && 1025 != restEx.getHttpStatusCode()) {
                    if (302 == restEx.getHttpStatusCode()) {
                        Intent in = new Intent(getActivity(), HomeActivity.class);
                        in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        in.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        in.putExtra("action", "session expired");
                        startActivity(in);
                    } else if (200 <= restEx.getHttpStatusCode()) {
                        restEx.getHttpStatusCode();
                    }
                }
            }
        }
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Builds a dialog the user cannot cancel, whose single button closes it; the title is a padded
     * TextView in alert_title_color. It is shown only while the activity is not finishing, since
     * showing on a finishing activity's window can throw BadTokenException.
     */
    public void showAlert(String title, String message, String positiveButtonLabel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message).setCancelable(false)
        .setPositiveButton(positiveButtonLabel, new
        DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        TextView titleView = new TextView(getActivity());
        titleView.setText(title);
        titleView.setPadding(20, 20, 20, 20);
        titleView.setTextSize(20);
        titleView.setTextColor(getResources().getColor(R.color.alert_title_color));
        alert.setCustomTitle(titleView);
        if(!getActivity().isFinishing()) {
        alert.show();
        WindowManager.LayoutParams wmlp = alert.getWindow().getAttributes();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * contentId is sent as a string, and isModContent is true whenever the bean has a nonzero
     * content module id.
     */
    public void navigateToContentDetailPage(int id, NotificationBean bean) {
        Intent in = new Intent(getActivity(), ActivityDetailActivity.class);
        in.putExtra("contentId", String.valueOf(id));
        boolean isModContent = (bean.getContentModuleId() != 0) ? true : false;
        in.putExtra("isModContent", isModContent);
        getActivity().startActivity(in);
    }

    public void navigateToModuleContentDetailPage(int id) {
        Intent in = new Intent(getActivity(), MemberForumActivity.class);
        in.putExtra("contentId", String.valueOf(id));
        getActivity().startActivity(in);
    }

    @Override
    public void onScroll(AbsListView arg0, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // totalItemCount includes the footer row. Example: first visible 10, 5 visible and 15 in
        // total means the end is reached; the only effect is a log line.
        if (((firstVisibleItem + visibleItemCount) == totalItemCount) && !isLoading && !isCompleteDataFetched) {
            Log.v("NotificationActivity", "reached end");
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    private void showHideFooterView(boolean bflag) {
        if (footerView != null) {
            RelativeLayout loadingFooterLayout = (RelativeLayout) footerView.findViewById(R.id.footerLayout);
            if (bflag) {
                footerView.setVisibility(View.VISIBLE);
                loadingFooterLayout.setVisibility(View.VISIBLE);
            } else {
                loadingFooterLayout.setVisibility(View.GONE);
                footerView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared on each resume so that onScroll can report the end again.
        isCompleteDataFetched = false;
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

        // position indexes the adapter directly; the footer sits after all adapter rows.
        NotificationBean listItem = (NotificationBean) adapter.getItem(position);
        if (listItem.getType().equals("QUEST_REWARD_AUTHORIZATION")) {
            Log.v("NotificationActivity", "go to reward page");
            startActivityForResult(new Intent(getActivity(), RewardActivity.class), 0);
        } else {
            listItem.getAttachment();
            // Geo-unlock items open the content detail page or the module forum, chosen by the
            // unlocked module type.
            if (listItem.getType() == NotificationType.UNLOCK_GEO_LOCATION) {
                boolean isContent = (listItem.getUnlockedModuleType() == NotificationBean.UnlockModuleType.CONTENT) ? true : false;
                if (isContent) {
                    navigateToContentDetailPage(listItem.getContentId(), listItem);
                } else {
                    navigateToModuleContentDetailPage(listItem.getContentModuleId());
                }
            } else if (listItem.getType() == NotificationType.CONTENT_COMMENT
                    || listItem.getType() == NotificationType.CONTENT_COMMENT_LIKE) {
                // Comment items open the comment thread using the parent comment id, the comment
                // id and the content id, so getContentComment must be non-null for these types.
                ActivitiesHelper.Companion.navigateToContentComments(getActivity(), listItem.getContentComment().getParentId(), listItem.getContentComment().getId(), listItem.getContentId());
            } else if (listItem.getType() == NotificationType.UPLOADED_FILE_COMMENT ||
                    listItem.getType() == NotificationType.UPLOADED_FILE_RATING ||
                    listItem.getType() == NotificationType.UPLOADED_FILE_LIKE ) {
                // File interaction items open the gallery at position 0 with the attachment.
                ActivitiesHelper.Companion.launchGallery(getActivity(), listItem.getAttachment(), 0);
            } else {
                // Every other type, including content likes and ratings, opens the content detail
                // page.
                navigateToContentDetailPage(listItem.getContentId(), listItem);
            }
        }
        adapter.notifyDataSetChanged();
    }
}
