package com.cyvotor.android.notifications.restclient;

import com.cyvotor.android.notifications.RestException;

import java.io.UnsupportedEncodingException;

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
		// Both timeouts are 40000 ms: 40 s to connect and 40 s without socket data.
		HttpConnectionParams.setConnectionTimeout(params, 40000);
		HttpConnectionParams.setSoTimeout(params, 40000);

		// addHeader appends, so a Content-Type among the custom headers is sent as a second
		// header.
		httpRequest.addHeader("Content-Type", restClient.contentType);

		// add headers
		for (NameValuePair h : restClient.headers) {
			httpRequest.addHeader(h.getName(), h.getValue());
		}

		if (!restClient.params.isEmpty()) {
			for (NameValuePair p : restClient.params) {
				// These pairs become HTTP client parameters on the request, not URL query or body
				// fields.
				params.setParameter(p.getName(), p.getValue());
			}
		}

		httpRequest.setParams(params);
		restClient.executeRequest(httpRequest);
	}

}
