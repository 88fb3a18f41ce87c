/*
 * Shows the user's support messages, newest first, and opens MessageComposerActivity to write a
 * new message or a reply. onCreate binds the views, starts MessagesAsynTask and registers on the
 * Otto bus. onMessagesTaskComplete receives the MessageListEvent with the fetched list, sorts it
 * into the messages field and inflates one row per message through createCellForMessage. When a
 * MessagesAsynTaskEvent reports a sent message, the rows are cleared and the list is fetched
 * again. A failed fetch goes through handleError, which either sends the user home on an expired
 * session or shows a dialog built by showAlert.
 */
package com.cyvotor.android.messaging_center;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.BitmapAjaxCallback;
import com.cyvotor.android.FCApp;
import com.cyvotor.android.analytics.EventDetails;
import com.cyvotor.android.analytics.EventName;
import com.cyvotor.android.api.QualeVioApi;
import com.cyvotor.android.api.MessageBean;
import com.cyvotor.android.api.model.Response;
import com.cyvotor.android.base.BaseActivity;
import com.cyvotor.android.base.presenter.BasePresenter;
import com.cyvotor.android.base.view.BaseView;
import com.cyvotor.android.helper.BusProvider;
import com.cyvotor.android.helper.ConfigHelper;
import com.cyvotor.android.home.HomeActivity;
import com.cyvotor.android.library.R;
import com.cyvotor.android.notifications.RestException;
import com.cyvotor.android.notifications.adapter.NotificationAdapter;
import com.squareup.otto.Subscribe;
import com.wang.avi.AVLoadingIndicatorView;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class MessageCenterActivity extends BaseActivity implements BaseView {

    private static String TAG = MessageCenterActivity.class.getSimpleName();

    MessagingCenterPresenter mPresenter;

    AVLoadingIndicatorView progressBar;

    ScrollView messageCenterScrollView;
    LinearLayout messagesLayout;
    Button createNewMessageButton;
    Button newMessageButton;
    Button replyMessageButton;
    FrameLayout messagesEmptyLayout;
    LinearLayout messagesParentLayout;

    /**
     * Last successful fetch, sorted newest first; null until the first successful
     * MessageListEvent, and read by the reply button.
     */
    List<MessageBean> messages;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_center);

        mPresenter = new MessagingCenterPresenter(this);
        mPresenter.onCreate(savedInstanceState);

        progressBar = findViewById(R.id.progressBar);

        // The action bar is configured through HomeActivity's presenter only when
        // getBaseActivity() is a HomeActivity; under any other host it is left untouched.
        if(getBaseActivity() instanceof HomeActivity) {
            HomeActivity homeActivity = ((HomeActivity)getBaseActivity());
            homeActivity.getMPresenter().setShowActionBar(true);
            homeActivity.getMPresenter().setActionBarTitle(getString(R.string.messaging_support_title));
            homeActivity.getMPresenter().setShowActionBarBackButton(false);
        }
        messageCenterScrollView = findViewById(R.id.message_center_scrollview);
        messagesLayout = findViewById(R.id.messages_layout);

        replyMessageButton = findViewById(R.id.reply_message_button);
        newMessageButton = findViewById(R.id.new_message_button);
        createNewMessageButton = findViewById(R.id.create_new_message_button);

        messagesEmptyLayout = findViewById(R.id.messages_empty_layout);
        messagesParentLayout = findViewById(R.id.messages_parent_layout);

        MessagesAsynTask messagesAsynTask = new MessagesAsynTask(getBaseActivity());
        messagesAsynTask.execute();

        replyMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // After the descending sort the last element is the oldest message, so a reply
                // reuses the subject of the message that started the thread.
                String previousSubject = messages.get(messages.size() - 1).getSubject();
                Intent intent = new Intent(getBaseActivity(), MessageComposerActivity.class);
                intent.putExtra("subject", previousSubject);
                // The composer's success is picked up through the bus event handled in
                // onActivityResult(MessagesAsynTaskEvent); this class does not override the
                // framework's result callback to read REQUEST_CODE_SEND_MESSAGE.
                startActivityForResult(intent, REQUEST_CODE_SEND_MESSAGE);
            }
        });

        // With no "subject" extra, the composer fetches the subject list itself and lets the user
        // pick one.
        newMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseActivity(), MessageComposerActivity.class);
                startActivityForResult(intent, REQUEST_CODE_SEND_MESSAGE);
            }
        });

        createNewMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseActivity(), MessageComposerActivity.class);
                startActivityForResult(intent, REQUEST_CODE_SEND_MESSAGE);
            }
        });

        // Paired with the unregister in onDestroy so the bus stops delivering events to this
        // activity once it is destroyed.
        BusProvider.Companion.register(this);

        FCApp.Companion.getAnalyticsManager().logEvent(new EventDetails(EventName.COMMUNITY_SUPPORT_VIEW));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        BusProvider.Companion.unregister(this);
    }

    /**
     * Runs on the bus result of a fetch: success with a non-empty list shows the rows, while an
     * empty list, a null list or a failure shows the empty layout instead.
     */
    @Subscribe
    public void onMessagesTaskComplete(MessageListEvent event) {
        Response<List<MessageBean>> data = event.getResponse();

        if(data.isSuccess()) {
            this.messages = data.getResult();
            if(this.messages != null && this.messages.size() > 0) {
                // Negating compareTo gives descending post dates; for dates 100 and 200, compareTo
                // returns a negative value, the negation makes it positive, so 200 sorts ahead of
                // 100.
                Collections.sort(this.messages, new Comparator<MessageBean>() {
                    @Override
                    public int compare(MessageBean one, MessageBean another) {
                        int value1 = one.getPostDate().compareTo(another.getPostDate());
                        int sortOrder = -1;
                        return sortOrder * value1;
                    }
                });
                this.messagesParentLayout.setVisibility(View.VISIBLE);
                this.messagesEmptyLayout.setVisibility(View.GONE);
                // Rows are appended, not replaced; the refresh path in
                // onActivityResult(MessagesAsynTaskEvent) clears messagesLayout before refetching
                // so rows are not doubled.
                for (int i = 0; i < this.messages.size(); i++) {
                    MessageBean message = this.messages.get(i);
                    messagesLayout.addView(createCellForMessage(message));
                }
            } else {
                this.messagesParentLayout.setVisibility(View.GONE);
                this.messagesEmptyLayout.setVisibility(View.VISIBLE);
            }
        } else {
            this.handleError(data.getThrowable());
            this.messagesParentLayout.setVisibility(View.GONE);
            this.messagesEmptyLayout.setVisibility(View.VISIBLE);
        }
        // Hidden in every branch, so the spinner stops whether the fetch succeeded or not.
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Picks a reaction from the error: null or non-RestException errors show the generic
     * application error; a RestException is routed by its status code. For example, 302 opens
     * home, 0 (below 200) shows the generic server error, 500 shows the server error with the
     * exception's own message, and 404 falls through to the application error.
     */
    public void handleError(Throwable error){
        if(error != null) {
            error.printStackTrace();
            if(error instanceof RestException) {
                // Codes 1000, 1026 and 1025 are ignored; a 302 means the session expired and sends the user home
                RestException exception = (RestException) error;
                if(1000 == exception.getHttpStatusCode()) {
                } else if (1026 == exception.getHttpStatusCode()) {
                } else if (1025 == exception.getHttpStatusCode()) {
                } else {
                    // CLEAR_TOP with SINGLE_TOP brings an existing HomeActivity to the front and
                    // removes the activities above it, handing it the "action" extra instead of
                    // stacking a new copy.
                    if (302 == exception.getHttpStatusCode()) {
                        Intent homeIntent = new Intent(getBaseActivity(), HomeActivity.class);
                        homeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        homeIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        homeIntent.putExtra("action", "session expired");
                        startActivity(homeIntent);
                    } else if(200 > exception.getHttpStatusCode()) {
                        this.showAlert(getResources().getString(R.string.server_error_txt), getResources().getString(R.string.server_error_msg), getResources().getString(R.string.ok_txt));
                    } else if(500 == exception.getHttpStatusCode()){
                        this.showAlert(getResources().getString(R.string.server_error_txt), exception.getMessage(), getResources().getString(R.string.ok_txt));
                    } else {
                        this.showAlert(getResources().getString(R.string.application_error_txt), getResources().getString(R.string.application_error_msg), getResources().getString(R.string.ok_txt));
                    }
                }
            } else {
                this.showAlert(getResources().getString(R.string.application_error_txt), getResources().getString(R.string.application_error_msg), getResources().getString(R.string.ok_txt));
            }
        } else {
            this.showAlert(getResources().getString(R.string.application_error_txt), getResources().getString(R.string.application_error_msg), getResources().getString(R.string.ok_txt));
        }
    }

    /**
     * Builds a non-cancelable dialog, so only its button closes it, with a TextView as a custom
     * title for the given color and size.
     */
    public void showAlert(String title, String message, String buttonText) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.getBaseActivity());
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(buttonText,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog messageDialog = builder.create();
        // Draw the custom title

        TextView textView = new TextView(this.getBaseActivity());
        textView.setText(title);
        textView.setPadding(20, 20, 20, 20);
        textView.setTextSize(20);
        textView.setTextColor(getResources().getColor(R.color.alert_title_color));
        messageDialog.setCustomTitle(textView);
        // Showing a dialog on a finishing activity's window can throw, so the dialog is skipped in
        // that state.
        if (!this.getBaseActivity().isFinishing()) {
            messageDialog.show();
            messageDialog.getWindow().getAttributes();
        }
    }

    /**
     * Inflates one message row without a parent so that addView in onMessagesTaskComplete supplies
     * the layout params, then fills the avatar, username, date, subject, body and optional
     * attachment button.
     */
    private View createCellForMessage(MessageBean message) {
        LayoutInflater inflater = this.getLayoutInflater();
        View messageView= inflater.inflate(R.layout.message_list_row, null, false);

        ImageView avatarView = (ImageView)messageView.findViewById(R.id.avatar_imageview);
        AQuery aq = new AQuery(avatarView);

        // The session cookies are sent with the avatar request so the image is loaded under the
        // same login as the API calls.
        String cookies = TextUtils.join(";", QualeVioApi.Companion.getCookiesStore().getCookies());
        BitmapAjaxCallback cb = new BitmapAjaxCallback();
        cb.header ("Cookie", cookies);
        // The avatar field is a path appended to the configured base URL, and the loaded bitmap is
        // kept in both memory and file cache.
        cb.url(ConfigHelper.Companion.getBaseUrl() + message.getAvatar()).memCache(true).fileCache(true);
        aq.image(cb);

        TextView usernameTextView = messageView.findViewById(R.id.username_textview);
        usernameTextView.setText(message.getUsername());

        TextView dateTextView = messageView.findViewById(R.id.date_textview);
        // The post date is treated as epoch milliseconds and formatted with the app's
        // month-day-year pattern string.
        String date = NotificationAdapter.dateToString(new Date(message.getPostDate()), getResources().getString(R.string.mm_dd_yyyy_format));
        dateTextView.setText(date);

        TextView subjectTextView = messageView.findViewById(R.id.subject_textview);
        subjectTextView.setText(message.getSubject());

        TextView messageTextView = messageView.findViewById(R.id.message_textview);
        messageTextView.setText(message.getMessage());

        LinearLayout attachmentView = messageView.findViewById(R.id.message_attachment_view);

        // An empty file URL hides the attachment section; otherwise its button opens the file
        // through openFile with the message's file type.
        if(message.getFileUrl().length() > 0){
            attachmentView.setVisibility(View.VISIBLE);
            Button removeAttchmentImageview = messageView.findViewById(R.id.message_attachment_btn);
            removeAttchmentImageview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openFile(message.getFileUrl(), message.getFileType(), getBaseActivity());
                }
            });
        } else {
            attachmentView.setVisibility(View.GONE);
        }


        return messageView;
    }

    /**
     * Shows the file in a WebviewDialogFragment, passing the URL and type under the keys
     * "webviewUrl" and "type"; a null URL does nothing. It is static so any activity can call it
     * with its own fragment manager.
     */
    public static void openFile(String urlStr, String type, Activity activity) {
        if(urlStr != null) {
            // Any URL without "http" anywhere in it is treated as relative: "/files/a.pdf" becomes
            // the base URL plus "/files/a.pdf", while a value starting with "https" is kept as is.
            if(!Boolean.valueOf(urlStr.contains("http"))) {
                // if it's a partial URL, expand it
                urlStr = ConfigHelper.Companion.getBaseUrl() + urlStr;
            }
            Log.v(TAG, "open the url:" +urlStr);

            FragmentManager fm = activity.getFragmentManager();
            WebviewDialogFragment webview = new WebviewDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putString("webviewUrl", urlStr);
            bundle.putString("type", type);
            webview.setArguments(bundle);
            webview.show(fm, "");
        }
    }

    /**
     * Bus subscriber despite its name: when the composer reports a sent message, the old rows are
     * removed and the list is fetched again, arriving once more in onMessagesTaskComplete.
     */
    @Subscribe
    public void onActivityResult(MessagesAsynTaskEvent event) {
        if(event.isMessageSent()){
            messagesLayout.removeAllViews();
            new MessagesAsynTask(getBaseActivity()).execute();
        }
    }

    @Override
    public BasePresenter getPresenter() {
        return null;
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

    /**
     * The single request code used by all three buttons that launch the composer.
     */
    public static final int REQUEST_CODE_SEND_MESSAGE = 1;
}
