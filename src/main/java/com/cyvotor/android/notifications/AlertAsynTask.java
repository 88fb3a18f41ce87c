/*
 * Fetches the unread notification, announcement and message counts from the server. alertCount
 * builds the alert URL from the configured base URL and borrows a NotificationAsyntask only for
 * its cookie-aware GET with session retry. It then passes the raw response body to parseAlert,
 * which reads three counters from the data object into an Alert.
 */
package com.cyvotor.android.notifications;

import android.content.Context;
import android.os.AsyncTask;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.cyvotor.android.api.model.Alert;
import com.cyvotor.android.api.model.Response;
import com.cyvotor.android.helper.ConfigHelper;
import com.cyvotor.android.notifications.restclient.RestClient;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class AlertAsynTask extends AsyncTask<Void, Void, Response<String>> {

    public AlertAsynTask(Context context, boolean isShowInternalDialog, boolean isCalledInitially) {
        this.context = context;
        this.isShowInternalDialog = isShowInternalDialog;
        this.isCalledInitially = isCalledInitially;
    }
    private Context context;
    private boolean isShowInternalDialog, isCalledInitially;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Response<String> doInBackground(Void... arg0) {
        return null;
    }

    @Override
    protected void onPostExecute(Response<String> response) { }

    /**
     * When data is absent or null, the Alert keeps its defaults, and a counter missing inside data
     * becomes 0 through optInt. A body that is not a JSON object makes the JSONObject constructor
     * throw JSONException.
     */
    public static Alert parseAlert(String response) throws JSONException {
        JSONObject json = new JSONObject(response);
        Alert alert = new Alert();
        if (!json.isNull("data")) {
            JSONObject data = json.getJSONObject("data");
            alert.setNewNotificationsCount(data.optInt("newNotificationsCount"));
            alert.setNewAnnouncementsCount(data.optInt("newAnnouncementsCount"));
            alert.setNewMessagesCount(data.optInt("newMessagesCount"));
        }
        return alert;
    }

    public Alert alertCount() throws ParseException, UnsupportedEncodingException,
            RestException, JSONException, JsonParseException,JsonMappingException, IOException {

        String API_URL =  ConfigHelper.Companion.getBaseUrl()+ "/api/alert";
        RestClient rc = new RestClient(API_URL);
        // The helper task gets index and count 0 and is never executed as an AsyncTask; only its
        // doGet runs, blocking on this thread. The context it receives is what handleSessionExpiry
        // needs to read resources after a 302.
        new NotificationAsyntask(context, 0, 0, false).doGet(rc, true);
        Alert alert = parseAlert(rc.getResponse());
        return alert;
    }
}
