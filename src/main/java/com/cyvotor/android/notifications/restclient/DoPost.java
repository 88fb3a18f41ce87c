/*
 * Builds an HTTP POST from a RestClient and passes it to executeRequest. The body is chosen in
 * order: form-encoded params, then the JSON object's text, then the raw jsonBody string. Each
 * later setEntity replaces the earlier one, so at most one body is sent.
 */
package com.cyvotor.android.notifications.restclient;

import android.text.TextUtils;

import com.cyvotor.android.notifications.RestException;

import java.io.UnsupportedEncodingException;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

class DoPost {

    void doPost(RestClient restClient) throws UnsupportedEncodingException,
            RestException {
        HttpPost httpPost = new HttpPost(restClient.url);

        HttpParams httpParameters = new BasicHttpParams();

        httpPost.addHeader("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

        // add headers
        for (NameValuePair h : restClient.headers) {
            System.out.println("header:" + h.getName());
            httpPost.addHeader(h.getName(), h.getValue());
        }

        if (!restClient.params.isEmpty()) {
            httpPost.setEntity(new UrlEncodedFormEntity(restClient.params, HTTP.UTF_8));
        }

        // length() counts the JSON object's keys. With one or more keys, its text replaces any
        // form entity set above; for example, params a=1 plus {"b":2} sends only {"b":2}.
        if (restClient.jsonObject.length() > 0) {
            String jsonString = restClient.jsonObject.toString();

            if (!TextUtils.isEmpty(jsonString)){
                httpPost.setEntity(new StringEntity(jsonString, HTTP.UTF_8));
            } else
            {
                httpPost.setEntity(new StringEntity(restClient.jsonBody, HTTP.UTF_8));
            }
        } else if (!TextUtils.isEmpty(restClient.jsonBody)) {
            httpPost.setEntity(new StringEntity(restClient.jsonBody, HTTP.UTF_8));
        }
        restClient.executeRequest(httpPost);
    }

}
