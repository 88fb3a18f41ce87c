/*
 * Fetches the support message list with a GET on the background thread, turns the JSON into
 * MessageBean objects, and posts the result on the event bus as a MessageListEvent from the UI
 * thread. getMessages uses a RestClient with NotificationAsyntask.doGet and hands the raw body to
 * parseMessages. A failure in the request or in parsing is caught in doInBackground and delivered
 * as a response with code -1 and the exception rather than thrown.
 */
package com.cyvotor.android.messaging_center;

import android.content.Context;
import android.os.AsyncTask;

import com.cyvotor.android.api.MessageBean;
import com.cyvotor.android.api.model.Response;
import com.cyvotor.android.helper.BusProvider;
import com.cyvotor.android.helper.ConfigHelper;
import com.cyvotor.android.notifications.NotificationAsyntask;
import com.cyvotor.android.notifications.RestException;
import com.cyvotor.android.notifications.restclient.RestClient;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagesAsynTask extends AsyncTask<Void, Void, Response<List<MessageBean>>> {

    private Context context;

    public MessagesAsynTask(Context context){
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Response<List<MessageBean>> doInBackground(Void... params) {
        Response<List<MessageBean>> response;

        try {
            String url = ConfigHelper.Companion.getBaseUrl() + "/api/messaging/support";
            List<MessageBean> responseList = getMessages(url);
            response = new Response<>(0);
            response.setResult(responseList);
        } catch (Exception e) {
            response = new Response<>(-1, e);
        }

        return response;
    }

    public List<MessageBean> getMessages(String url) throws ParseException, RestException, JSONException, IOException {
        RestClient rc = new RestClient(url);
        NotificationAsyntask messageTask = new NotificationAsyntask(context, 0, 0, false);
        messageTask.doGet(rc, true);
        return parseMessages(rc.getResponse());
    }

    @Override
    protected void onPostExecute(Response<List<MessageBean>> response) {
        super.onPostExecute(response);
        BusProvider.Companion.post(new MessageListEvent(response));
    }

    /**
     * Expects a body shaped like {"data":{"messages":[...]}}. A missing "data" object throws
     * JSONException. When "messages" is missing or null the method returns null rather than an
     * empty list, so callers must handle a null result on success.
     */
    public static List<MessageBean> parseMessages(String response) throws JSONException, IOException {
        List<MessageBean> userBeanList = null;
        JSONObject jobject = new JSONObject(response);
        jobject = jobject.getJSONObject("data");
        if (!jobject.isNull("messages")) {
            userBeanList = new ArrayList<>();
            JSONArray jsonarray = jobject.getJSONArray("messages");
            for (int bItem = 0; bItem < jsonarray.length(); bItem++) {
                // The jobject variable is reused, first for each message and then for its first
                // attachment; the data object is not needed again once the array has been taken.
                jobject = jsonarray.getJSONObject(bItem);
                MessageBean userBean = new MessageBean();
                // getLong and getString throw when a field is absent, so one malformed message
                // fails the whole list.
                userBean.setPostDate(jobject.getLong("timestamp"));
                userBean.setSubject(jobject.getString("subject"));
                userBean.setMessage(jobject.getString("message"));
                userBean.setUsername(jobject.getJSONObject("user").getString("username"));
                userBean.setAvatar(jobject.getJSONObject("user").getString("avatar"));
                // optJSONArray gives null when there are no attachments. Only index 0 is read, so
                // a message with two attachments keeps just the first one's fileUrl and type.
                JSONArray jsonArray = jobject.optJSONArray("attachments");
                if (jsonArray != null && jsonArray.length() > 0) {
                    jobject = (JSONObject) jsonArray.get(0);
                    userBean.setFileUrl(jobject.getString("fileUrl"));
                    userBean.setFileType(jobject.getString("type"));
                } else {
                    // A message without attachments gets empty strings, never null, for both file
                    // fields.
                    userBean.setFileUrl("");
                    userBean.setFileType("");
                }

                userBeanList.add(userBean);
            }
        }

        return userBeanList;
    }
}
