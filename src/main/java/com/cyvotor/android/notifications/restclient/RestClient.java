/*
 * Sends one HTTP request with the Apache HttpClient and keeps the whole result on the instance for
 * the caller to read afterwards. The caller gives a URL, then adds parameters and headers and sets
 * a content type. Calling execute(method) hands this instance to a helper for that method.
 * executeRequest sends the request on a new DefaultHttpClient, traced by FirebasePerfHttpClient,
 * and records the status code, reason phrase and response headers. It stores the body as a string,
 * as the path of a downloaded file, or as a raw stream. getFormattedUrl turns the parameters into
 * a query string.
 */
package com.cyvotor.android.notifications.restclient;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.cyvotor.android.api.QualeVioApi;
import com.cyvotor.android.helper.Logger;
import com.cyvotor.android.library.R;
import com.cyvotor.android.notifications.RestException;
import com.google.firebase.perf.network.FirebasePerfHttpClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

public final class RestClient {
	/**
	 * Filled by extractResponseHeaders, which appends and never clears, so headers from more than
	 * one executeRequest call on the same instance pile up here.
	 */
	ArrayList<NameValuePair> responseHeaders;
	String url;
	String contentType;
	int responseCode;
	private String response;
	String message;
	String jsonBody;
	JSONObject jsonObject;
	String userAgent;
	private CookieStore cookieStore;
	private HttpContext httpContext;
	private boolean isMultiPartFileUpload;
	/**
	 * Set in place of response only when responseType is STREAM; executeRequest leaves this stream
	 * open because instream stays null on that branch.
	 */
	private InputStream streamResponse;
	private ResponsType responseType;
	/**
	 * Used as the suffix of the downloaded file's name, through hashFilename in
	 * convertStreamToBytes.
	 */
	String filePath;
	/**
	 * Set only by the two-argument constructor; convertStreamToBytes passes it to getDir to choose
	 * the download directory.
	 */
	private Context context;

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public enum ResponsType {
		STRING, STREAM;
	}

	static final String TAG = "RestClient";

	public static final String APPLICATION_JSON = "application/x-www-form-urlencoded; charset=UTF-8";

	public static final String APPLICATION_URL_ENCODED = "application/x-www-form-urlencoded; charset=UTF-8";

	public enum RequestMethod {
		GET, POST, PUT, DELETE, POST_MULTIPART
	}

	List<NameValuePair> params;

	List<NameValuePair> headers;
	boolean isDownloadFile;

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void setUrl(String url) {

		this.url = url;
	}

	public String getResponse() {
		return response;
	}

	public String getErrorMessage() {
		return message;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public ArrayList<NameValuePair> getResponseHeaders() {
		return responseHeaders;
	}

	public String getUrl() {
		return url;
	}

	public RestClient(String url) throws ParseException {
		this.url = url;
		initClient(url);
	}

	public RestClient(String url, Context context) throws ParseException {
		this.url = url;
		this.context = context;
		initClient(url);
	}

	/**
	 * Resets the request state: empty parameter, header and response-header lists, form-urlencoded
	 * content type, an empty JSON object, STRING response mode and a fresh HTTP context.
	 */
	private void initClient(String url) throws ParseException {

		this.url = url;
		this.params = new ArrayList<>();
		this.headers = new ArrayList<>();
		this.responseHeaders = new ArrayList<>();
		contentType = APPLICATION_URL_ENCODED;
		createHttpContext();
		jsonBody = null;
		jsonObject = new JSONObject();
		responseType = ResponsType.STRING;
	}

	public void addParam(String name, String value) {
		params.add(new BasicNameValuePair(name, value));
	}

	/**
	 * Each helper receives this instance. Every enum constant has a case, so the default branch
	 * only logs; a null method makes the switch throw NullPointerException.
	 */
	public void execute(RequestMethod method) throws UnsupportedEncodingException, RestException {

		switch (method) {

		case GET:
			DoGet doGet = new DoGet();
			doGet.doGet(this);

			break;

		case POST:
			DoPost doPost = new DoPost();
			doPost.doPost(this);

			break;

		case PUT:

			DoPut doPut = new DoPut();
			doPut.doPut(this);
			break;

		case DELETE:

			DoDelete doDelete = new DoDelete();
			doDelete.doDelete(this);

			break;

		case POST_MULTIPART:

			DoPostMultipart pm = new DoPostMultipart();
			pm.doPostMultipart(this);
			break;

		default:

			Log.e(TAG, "Unknown request method!!!");
			break;

		}

	}

	void executeRequest(HttpUriRequest request) throws RestException {

		// Sets the agent on the request itself, and createHttpClient also sets it as the client
		// parameter http.useragent.
		request.setHeader("User-Agent", QualeVioApi.Companion.getUserAgent());

		DefaultHttpClient client = createHttpClient();
		InputStream instream = null;
		try {

			// A 302 returns false, so the 302 response itself comes back to executeRequest; other
			// redirect statuses keep the default handler's decision.
			client.setRedirectHandler(new DefaultRedirectHandler() {
				@Override
				public boolean isRedirectRequested(final HttpResponse response, final HttpContext context) {
					boolean isRedirect = super.isRedirectRequested(response, context);

					if (response.getStatusLine().getStatusCode() == 302) {
						// Don't follow 302 redirects.
						return false;
					}

					return isRedirect;
				}
			});

			for (NameValuePair pair : params) {

				Logger.Companion.i(TAG, String.format("Parameter: %s = %s", pair.getName(), pair.getValue()));

			}

			Logger.Companion.i(TAG, "Requested URL:: " + request.getURI());

			// Runs with httpContext, so the cookie store attribute set in createHttpContext
			// applies to this request.
			HttpResponse response = FirebasePerfHttpClient.execute(client, request, httpContext);
			HttpEntity entity = null;

			// Headers are saved before the status check, so they are still there when a
			// RestException is thrown below.
			extractResponseHeaders(response.getAllHeaders());

			responseCode = response.getStatusLine().getStatusCode();

			// -1 when there is no entity; an entity of unknown length also reports a negative
			// value.
			final long contentLength = response.getEntity() != null ? response.getEntity().getContentLength() : -1;

			Logger.Companion.i(TAG, "ContentLength ::" + contentLength);

			message = response.getStatusLine().getReasonPhrase();
			Logger.Companion.i(TAG, "ResponseCode : " + responseCode);
			// On 302 no body is read and response keeps its earlier value (null on a new
			// instance). Any other code above 200, for example 201 or 404, throws RestException
			// with the code and reason phrase; codes up to 200 read the body.
			if (responseCode == HttpStatus.SC_MOVED_TEMPORARILY) {

			} else if (responseCode > 200) {

				client.getConnectionManager().shutdown();
				throw new RestException(responseCode, message);

			} else {
				entity = response.getEntity();

				if (entity != null) {

					if (responseType == ResponsType.STRING) {
						instream = entity.getContent();
						// In download mode response holds the saved file's path, not the content.
						if (isDownloadFile) {
							this.response = convertStreamToBytes(instream);
						} else
							this.response = convertStreamToString(instream);
					} else {
						this.streamResponse = entity.getContent();
					}

				}
			}

			Logger.Companion.i(TAG, "Response : " + this.response);

		} catch (IOException ioException) {

			// Every IOException, timeouts included, becomes RestException code 1000 with a fixed
			// message, and the original exception is only printed.
			Logger.Companion.i(TAG, "IOException InterruptedIOException (ConnectTimeoutException/SocketTimeoutException ) ");

			client.getConnectionManager().shutdown();

			ioException.printStackTrace();

			throw new RestException(1000, "No network connection.");

		}finally{

			// Shut down the client connection pool
			client.getConnectionManager().shutdown();

			// Closes only the stream opened for STRING mode; the finally block shuts down the
			// connection manager on every path, including both throws.
			if (instream != null) {

				try {
					instream.close();

				} catch (IOException ignore) {
				}

			}

		}

	}

	/**
	 * Reads line by line and appends "\n" after each line, using the platform default charset. For
	 * example, "a\r\nb" becomes "a\nb\n". A read error is printed and the text read so far is
	 * returned.
	 */
	private static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line).append("\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}

	/**
	 * Names the file by the URL's String.hashCode in decimal, which can be negative; a hash of
	 * -123 with ".pdf" gives "-123.pdf".
	 */
	public static String hashFilename(final String url,
									  final String fileType) {
		return String.valueOf(url.hashCode()) + fileType;
	}

	/**
	 * Uses a subdirectory named by a string resource under the external storage root when the
	 * media is mounted, and the app's cache directory otherwise.
	 */
	public static File getDir(Context context) {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED) ? new File(
				Environment.getExternalStorageDirectory(), context
				.getResources().getString(
						R.string.download_image_sd_card_loaction))
				: context.getCacheDir();
	}

	/**
	 * Writes the stream to getDir plus hashFilename(url, filePath), deleting any existing file
	 * first, and copies in 128-byte chunks until read returns 0 or less. Returns the path even
	 * after an IOException, which is only logged. A null stream throws RuntimeException, which the
	 * IOException catch does not stop.
	 */
	private String convertStreamToBytes(InputStream is) {

		File outFile;

		String path = "";

		try {

			String file_type = getFilePath();

			String filename = hashFilename(url, file_type);

			File finalFile = getDir(context);

			path = finalFile.getAbsolutePath();

			finalFile.mkdirs();

			path = path + "/" + filename;

			outFile = new File(path);
			if (outFile.exists()) {
				outFile.delete();
			}

			// Throw an exception if the stream is null
			if (is == null)
				throw new RuntimeException("stream is null");
			// Write the data to the new file
			FileOutputStream out = new FileOutputStream(outFile);

			try {
				// Buffer for data read from the stream
				byte[] buf = new byte[128];
				while (true) {
					// Read data from the stream into the buffer
					int len = is.read(buf);
					// If there is no more data, end loop
					if (len <= 0)
						break;
					// Write buffer array data to new file
					out.write(buf, 0, len);
				}
			} finally {
				// Close the new file
				out.close();
			}

		} catch (IOException e) {
			Log.e(TAG, "error: " + e.getMessage(), e);
		}

		return path;
	}

	private void extractResponseHeaders(final Header[] headers) {
		for (final Header header : headers) {
			final BasicNameValuePair pair;
			pair = new BasicNameValuePair(header.getName(), header.getValue());
			responseHeaders.add(pair);
		}
	}

	/**
	 * Builds a new client on each call. The https scheme on port 443 is registered when "https"
	 * appears anywhere in the lowercased URL, not only at its start.
	 */
	private DefaultHttpClient createHttpClient() {

		final DefaultHttpClient client = new DefaultHttpClient();

		// sets up parameters
		client.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
		client.getParams().setParameter("http.protocol.content-charset", "UTF-8");
		client.getParams().setParameter("http.useragent", QualeVioApi.Companion.getUserAgent());

		if (url.toLowerCase().indexOf("https") >= 0) {
			try {

				// Register our new socket factory with the typical SSL port and
				// the correct protocol name.
				SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();

				client.getConnectionManager().getSchemeRegistry()
						.register(new Scheme("https", socketFactory, 443));

			} catch (Exception e) {

				Log.d(TAG, e.getMessage());

			}
		}
		return client;
	}

	/**
	 * Puts the current cookieStore field into the context under ClientContext.COOKIE_STORE, so
	 * every request sent with httpContext uses that store.
	 */
	private void createHttpContext() throws ParseException {
		httpContext = new BasicHttpContext();
		httpContext.setAttribute(ClientContext.COOKIE_STORE, this.cookieStore);

	}

	/**
	 * Returns "" when there are no parameters, otherwise "?" plus the UTF-8 encoded pairs.
	 * URLEncodedUtils writes a space as "+" and a literal plus as "%2B", so the replace turns only
	 * spaces into "%20". For example, name="a b" and x="1" give "?name=a%20b&x=1".
	 */
	String getFormattedUrl() {
		String paramString = "";
		if (params != null && params.size() > 0) {
			paramString = URLEncodedUtils.format(this.params, "UTF-8");

		}

		if (null != paramString) {
			paramString = paramString.replace("+", "%20");

			if (this.params.isEmpty() == false) {
				paramString = "?" + paramString;
			}

		}

		return paramString;
	}

	/**
	 * Assigns new (or overrides previously set) header to a given value.
	 */
	public void resetHeader(final String name, final String value) {
		int index = -1;

		// Names are compared case-sensitively, so "Accept" and "accept" are stored as separate
		// entries.
		for (int i = 0; i < headers.size(); i++) {
			if (headers.get(i).getName().equals(name)) {
				index = i;
				break;
			}
		}

		if (index == -1)
			headers.add(new BasicNameValuePair(name, value));
		else
			headers.set(index, new BasicNameValuePair(name, value));
	}

	public void setMultiPartFileUpload(boolean b) {
		this.isMultiPartFileUpload = b;

	}

}
