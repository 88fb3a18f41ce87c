/*
 * Lets the user write a support message and send it. With no "subject" extra it starts
 * SubjectsAsynTask, and onSubjectsTaskComplete fills the spinner from the MessageSubjectsEvent and
 * shows the form. With the extra, for a reply, the spinner holds only that subject and is hidden.
 * Submitting starts MessageSendAsynTask. On a successful MessageEvent, onMessageSendComplete sets
 * RESULT_OK, finishes and posts MessagesAsynTaskEvent(true) so MessageCenterActivity reloads its
 * list. Failures go through the same status-code rules and dialog as the message center.
 */
package com.cyvotor.android.messaging_center;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvotor.android.api.model.Response;
import com.cyvotor.android.base.BaseActivity;
import com.cyvotor.android.base.presenter.BasePresenter;
import com.cyvotor.android.base.view.BaseView;
import com.cyvotor.android.helper.BusProvider;
import com.cyvotor.android.home.HomeActivity;
import com.cyvotor.android.library.R;
import com.cyvotor.android.notifications.RestException;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

public class MessageComposerActivity extends BaseActivity implements BaseView{

    private MessageComposerPresenter mPresenter;

    Spinner subjectSpinner;
    EditText messageEditText;
    Button submitButton;
    LinearLayout composerLayout;

    /**
     * Backing list for the spinner adapter; replaced by the fetched list on success, or holding
     * just the reply subject.
     */
    List<String> subjects;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_composer);

        mPresenter = new MessageComposerPresenter(this);
        mPresenter.onCreate(savedInstanceState);

        subjectSpinner = findViewById(R.id.subject_spinner);
        messageEditText = findViewById(R.id.message_edittext);
        composerLayout = findViewById(R.id.composer_layout);

        submitButton = findViewById(R.id.submit_btn);

        // Created here so the reply path can add its single subject before any fetch.
        subjects = new ArrayList<>();

        Intent intent = getIntent();
        // A missing intent or missing extra both mean a new message, so the selectable subjects
        // are fetched.
        if(null == intent || !intent.hasExtra("subject")){
            SubjectsAsynTask asynTask = new SubjectsAsynTask(getBaseActivity());
            asynTask.execute();
        } else {
            // Replying keeps the subject of the original message fixed
            String subject = intent.getStringExtra("subject");
            subjects.add(subject);
            composerLayout.setVisibility(View.VISIBLE);
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getBaseActivity(), android.R.layout.simple_spinner_item, subjects);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            subjectSpinner.setAdapter(dataAdapter);
            subjectSpinner.setSelection(0);
            subjectSpinner.setEnabled(false);
            // Though disabled and hidden, the spinner still supplies the subject at submit time,
            // since selection 0 is the reply subject.
            subjectSpinner.setVisibility(View.GONE);
        }

        submitButton.setOnClickListener((view) -> {
            // Disabling the button blocks repeated taps from sending the same message twice while
            // the send is running. It is re-enabled here when the message is empty, and in
            // onMessageSendComplete when the send fails.
            submitButton.setEnabled(false);
            submitButton.setAlpha(0.5f);

            String subject = subjectSpinner.getSelectedItem().toString();
            // Trimming makes a message of only spaces count as empty: "   " becomes "" with length
            // 0, so the alert is shown instead of sending.
            String message = messageEditText.getText().toString().trim();
            if(message != null && message.length() > 0) {
                // The button stays disabled until onMessageSendComplete either finishes the
                // activity or re-enables it on failure.
                new MessageSendAsynTask(getBaseActivity(), subject, message).execute();
            } else {
                submitButton.setEnabled(true);
                submitButton.setAlpha(1.0f);
                AlertDialog alertDialog = new AlertDialog.Builder(getBaseActivity()).create();
                alertDialog.setMessage(getString(R.string.form_cannot_be_empty));
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.dismiss),
                        (dialog, which) -> dialog.dismiss());
                alertDialog.show();
            }
        });

        // Paired with the unregister in onDestroy; the subject and send results arrive only
        // through these bus subscriptions.
        BusProvider.Companion.register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BusProvider.Companion.unregister(this);
    }

    /**
     * On success with a non-empty list the form is shown with the first subject selected; a null
     * or empty list leaves the form as it was, and a failure goes to handleError.
     */
    @Subscribe
    public void onSubjectsTaskComplete(MessageSubjectsEvent event) {
        Response<List<String>> data = event.getResult();
        if(data.isSuccess()) {
            this.subjects = data.getResult();
            if(this.subjects != null && this.subjects.size() > 0) {
                composerLayout.setVisibility(View.VISIBLE);
                ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getBaseActivity(), android.R.layout.simple_spinner_item, subjects);
                dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                subjectSpinner.setAdapter(dataAdapter);
                subjectSpinner.setSelection(0);
            }
        } else {
            this.handleError(data.getThrowable());
        }
    }

    /**
     * On success the result is set before finish so the caller receives it. The bus event is still
     * posted after finish because finish does not end the method, and MessageCenterActivity reacts
     * to that event by refetching.
     */
    @Subscribe
    public void onMessageSendComplete(MessageEvent event) {
        Response<String> data = event.getResult();
        if(data.isSuccess()) {
            Toast.makeText(getBaseActivity(), getString(R.string.message_sent), Toast.LENGTH_SHORT).show();
            Intent intentresult = new Intent();
            intentresult.putExtra("messageSent", true);
            getBaseActivity().setResult(RESULT_OK, intentresult);
            getBaseActivity().finish();
            BusProvider.Companion.post(new MessagesAsynTaskEvent(true));
        } else {
            submitButton.setEnabled(true);
            submitButton.setAlpha(1.0f);
            this.handleError(data.getThrowable());
        }
    }

    /**
     * Same routing as in MessageCenterActivity: 302 returns home with the "session expired"
     * action, codes below 200 and 500 show server errors, and every other code, a null error or a
     * non-RestException error shows the application error.
     */
    public void handleError(Throwable error){
        if(error != null) {
            error.printStackTrace();
            if(error instanceof RestException) {
                // Codes 1000, 1026 and 1025 are ignored; a 302 means the session expired and sends the user home
                RestException exception = (RestException) error;
                if(1000 == exception.getHttpStatusCode()) {
                } else if(1026 == exception.getHttpStatusCode()) {
                } else if(1025 == exception.getHttpStatusCode()) {
                } else {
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
     * Non-cancelable dialog with a custom TextView title, shown only while the activity is not
     * finishing.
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
        if (!this.getBaseActivity().isFinishing()) {
            messageDialog.show();
            messageDialog.getWindow().getAttributes();
        }
    }

    @Override
    public BasePresenter getPresenter() {
        return null;
    }
}
