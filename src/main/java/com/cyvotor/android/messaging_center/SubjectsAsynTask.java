/*
 * Loads the list of selectable message subjects from the support endpoint with a GET in the
 * background and posts it on the event bus as a MessageSubjectsEvent. getSubjects performs the
 * request through NotificationAsyntask and passes the body to parseSubjects. Any exception is
 * wrapped in a response with code -1, and success gives code 0 with the list.
 */
package com.cyvotor.android.messaging_center;

import android.content.Context;
import android.os.AsyncTask;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cyvotor.android.api.model.Response;
import com.cyvotor.android.helper.BusProvider;
import com.cyvotor.android.helper.ConfigHelper;
import com.cyvotor.android.notifications.NotificationAsyntask;
import com.cyvotor.android.notifications.RestException;
import com.cyvotor.android.notifications.restclient.RestClient;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SubjectsAsynTask extends AsyncTask<Void, Void, Response<List<String>>> {

    private Context context;

    public SubjectsAsynTask(Context context) {
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Response<List<String>> doInBackground(Void... params) {
        Response<List<String>> response;

        try {
            String url = ConfigHelper.Companion.getBaseUrl() + "/api/messaging/support";
            List<String> responseList = getSubjects(url);
            response = new Response<>(0);
            response.setResult(responseList);
        } catch (Exception e) {
            response = new Response<>(-1, e);
        }

        return response;
    }

    public List<String> getSubjects(String url) throws ParseException, RestException, JSONException, IOException {
        RestClient rc = new RestClient(url);
        NotificationAsyntask messageTask = new NotificationAsyntask(context, 0, 0, false);
        messageTask.doGet(rc, true);
        return parseSubjects(rc.getResponse());
    }

    @Override
    protected void onPostExecute(Response<List<String>> response) {
        super.onPostExecute(response);
        BusProvider.Companion.post(new MessageSubjectsEvent(response));
    }

    /**
     * Reads data.subjects with org.json, turns that array back into text, and has Jackson bind it
     * to a String array. If data or subjects is missing, JSONException is thrown. The list is
     * created before parsing, so an empty array yields an empty list, not null.
     */
    public static List<String> parseSubjects(String response) throws JSONException, IOException {
        List<String> userBeanList = null;
        ObjectMapper mapper = new ObjectMapper();
        JsonFactory factory = new JsonFactory();
        userBeanList = new ArrayList<>();
        JSONObject jobject = new JSONObject(response);
        jobject = jobject.getJSONObject("data");
        String jsonarray = jobject.getJSONArray("subjects").toString();
        // For example, a subjects array of two strings becomes a two-element String array, and
        // both values are then copied into the list in order.
        String[] subjects = mapper.readValue(factory.createJsonParser(jsonarray), String[].class);
        userBeanList.addAll(Arrays.asList(subjects));

        return userBeanList;
    }
}
