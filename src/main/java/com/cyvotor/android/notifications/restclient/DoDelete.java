/*
 * Builds and sends an HTTP DELETE for a RestClient. The client's content type and headers are
 * copied onto the request, and its params, if any, are URL-encoded into the query string. The
 * request then goes to the client's executeRequest, with 40000 ms connection and socket timeouts.
 */
package com.cyvotor.android.notifications.restclient;

import com.cyvotor.android.notifications.RestException;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

class DoDelete {

	void doDelete(RestClient restClient) throws UnsupportedEncodingException,
			RestException {
		HttpDelete httpRequest = new HttpDelete(restClient.url);

		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 40000);
		HttpConnectionParams.setSoTimeout(params, 40000);

		httpRequest.addHeader("Content-Type", restClient.contentType);

		// add headers
		for (NameValuePair h : restClient.headers) {
			httpRequest.addHeader(h.getName(), h.getValue());
		}

		if (!restClient.params.isEmpty()) {
			// These pairs are sent as URL query parameters.
			StringBuilder combinedParams = new StringBuilder(restClient.url);
			// Uses '&' when the URL already has a query and '?' otherwise. For example,
			// "/items?x=1" with id=5 becomes "/items?x=1&id=5", and "/items" with a=b c becomes
			// "/items?a=b+c".
			char separator = restClient.url.contains("?") ? '&' : '?';
			for (NameValuePair p : restClient.params) {
				combinedParams.append(separator)
						.append(URLEncoder.encode(p.getName(), "UTF-8"))
						.append('=')
						.append(URLEncoder.encode(p.getValue(), "UTF-8"));
				separator = '&';
			}
			httpRequest.setURI(URI.create(combinedParams.toString()));
		}

		httpRequest.setParams(params);
		restClient.executeRequest(httpRequest);
	}

}
