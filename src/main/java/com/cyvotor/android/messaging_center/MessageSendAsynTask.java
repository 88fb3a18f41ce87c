/*
 * Sends a subject and message to the messaging support endpoint on a background thread and
 * broadcasts the outcome on the event bus as a MessageEvent. doInBackground calls sendMessage,
 * which builds a RestClient with both values as parameters, has NotificationAsyntask perform the
 * POST, and parses the reply. A request or parse failure becomes a response with code -1 that
 * carries the exception. Success gives code 0 with the parsed string as its result.
 */
package com.cyvotor.android.messaging_center;

import android.content.Context;
import android.os.AsyncTask;

import com.cyvotor.android.api.model.Response;
import com.cyvotor.android.helper.BusProvider;
import com.cyvotor.android.helper.ConfigHelper;
import com.cyvotor.android.notifications.CustomProgressDialog;
import com.cyvotor.android.notifications.NotificationAsyntask;
import com.cyvotor.android.notifications.RestException;
import com.cyvotor.android.notifications.restclient.RestClient;

import java.io.IOException;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageSendAsynTask extends AsyncTask<Void, Void, Response<String>> {

    private Context context;
    private CustomProgressDialog dialog;
    private String subject;
    private String message;

    public MessageSendAsynTask(Context context, String subject, String message) {
        this.context = context;
        this.subject = subject;
        this.message = message;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Response<String> doInBackground(Void... params) {
        Response<String> response;

        try {
            String responseList = sendMessage(subject, message);
            response = new Response<>(0);
            response.setResult(responseList);
        } catch (Exception e) {
            // The catch-all means nothing is thrown to the caller; subscribers must check the code
            // and exception in the posted event instead.
            response = new Response<>(-1, e);
        }
        return response;
    }

    @Override
    protected void onPostExecute(Response<String> result) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onPostExecute(result);
        // onPostExecute runs on the UI thread, so subscribers receive the event there.
        BusProvider.Companion.post(new MessageEvent(result));
        super.onPostExecute(result);
    }


    public String sendMessage(String subject, String message) throws ParseException, RestException, JSONException, IOException {
        String url = ConfigHelper.Companion.getBaseUrl() + "/api/messaging/support";

        RestClient rc = new RestClient(url);
        rc.addParam("subject", subject);
        rc.addParam("message", message);
        NotificationAsyntask messageTask = new NotificationAsyntask(context, 0, 0, false);
        messageTask.doPost(rc, true);
        // The result is the server's error text, or null when the reply has no errorMessage field,
        // so a code 0 response with a null result means the send raised no error.
        return parseSendMessage(rc.getResponse());
    }

    /**
     * Throws JSONException when the body is not a JSON object, and doInBackground turns that into
     * a -1 response.
     */
    public static String parseSendMessage(String response) throws JSONException {
        JSONObject jobject = new JSONObject(response);
        if (jobject.has("errorMessage")) {
            return jobject.getString("errorMessage");
        }
        return null;
    }
}
