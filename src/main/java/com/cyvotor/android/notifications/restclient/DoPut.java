/*
 * Builds an HTTP PUT from a RestClient, with 40000 ms connection and socket timeouts plus the
 * client's content type and headers, then hands it to executeRequest. The body follows the same
 * precedence as in DoPost: params as a UTF-8 form entity, replaced by the JSON object's text when
 * it has keys, or else by a non-empty jsonBody.
 */
package com.cyvotor.android.notifications.restclient;

import android.text.TextUtils;

import com.cyvotor.android.notifications.RestException;

import java.io.UnsupportedEncodingException;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

class DoPut {

    void doPut(RestClient restClient) throws UnsupportedEncodingException,
            RestException {
        HttpPut httpPut = new HttpPut(restClient.url);

        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, 40000);
        HttpConnectionParams.setSoTimeout(params, 40000);
        httpPut.setParams(params);

        httpPut.addHeader("Content-Type", restClient.contentType);

        // add headers
        for (NameValuePair h : restClient.headers) {
            httpPut.addHeader(h.getName(), h.getValue());
        }

        if (!restClient.params.isEmpty()) {
            httpPut.setEntity(new UrlEncodedFormEntity(restClient.params, "UTF-8"));
        }

        // Given both params a=1 and a JSON object {"id":7}, the later setEntity wins and only
        // {"id":7} is sent; the form entity built above is discarded.
        if (restClient.jsonObject.length() > 0) {
            String jsonString = restClient.jsonObject.toString();

            if (!TextUtils.isEmpty(jsonString)){
                httpPut.setEntity( new StringEntity(jsonString, "UTF-8"));
            }
            else
            {
                httpPut.setEntity( new StringEntity(restClient.jsonBody, "UTF-8"));
            }
        } else if (!TextUtils.isEmpty(restClient.jsonBody)) {
            httpPut.setEntity( new StringEntity(restClient.jsonBody, "UTF-8"));
        }
        restClient.executeRequest(httpPut);
    }
}
