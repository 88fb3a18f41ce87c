/*
 * Sends an HTTP GET for a RestClient, whose URL is the client's url followed by whatever
 * getFormattedUrl returns. The client's content type and headers are set on the request before
 * executeRequest performs the call.
 */
package com.cyvotor.android.notifications.restclient;

import com.cyvotor.android.helper.Logger;
import com.cyvotor.android.notifications.RestException;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

class DoGet {

    public void doGet(RestClient client)
            throws RestException {

        String combinedParams = "";
        String actualUrl = client.url;
        combinedParams = client.getFormattedUrl();
        HttpGet request = new HttpGet(actualUrl + combinedParams);

        HttpParams httpParameters = new BasicHttpParams();
        HttpProtocolParams.setContentCharset(httpParameters, HTTP.UTF_8);

        request.addHeader("Content-Type", client.contentType);

        // add headers
        for (NameValuePair h : client.headers) {
            request.addHeader(h.getName(), h.getValue());
            // Only each header's name is logged, never its value.
            Logger.Companion.i("RestClient", "Request Header :: " + h.getName());
        }

        client.executeRequest(request);
    }
}
