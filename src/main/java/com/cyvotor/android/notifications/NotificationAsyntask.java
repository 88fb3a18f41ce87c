/*
 * Loads the notification list over REST and provides request helpers that other classes reuse.
 * doInBackground calls getNotificiationList, which adds offset and count, sends a GET through
 * doGet, binds the body's data object to a Notification with Jackson and attaches a formatted
 * Spannable to each item. doGet and doPost attach matching cookies from the shared cookie store
 * and pass each response to handleResponse. On HTTP 302, handleResponse logs in again with the
 * stored credentials, reattaches cookies and repeats the request once. currentRequestMethod and
 * iterationCount are instance state written by these calls, so one instance is shared by each
 * request it sends.
 */
package com.cyvotor.android.notifications;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.text.SpannableStringBuilder;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.cyvotor.android.FCApp;
import com.cyvotor.android.analytics.EventDetails;
import com.cyvotor.android.analytics.EventName;
import com.cyvotor.android.analytics.EventProperty;
import com.cyvotor.android.api.QualeVioApi;
import com.cyvotor.android.api.model.Author;
import com.cyvotor.android.api.model.Login;
import com.cyvotor.android.api.model.Notification;
import com.cyvotor.android.api.model.NotificationBean;
import com.cyvotor.android.api.model.Response;
import com.cyvotor.android.events.NotificationEvent;
import com.cyvotor.android.helper.BusProvider;
import com.cyvotor.android.helper.ConfigHelper;
import com.cyvotor.android.helper.DateHelper;
import com.cyvotor.android.helper.MyPreferences;
import com.cyvotor.android.helper.NotificationsHelper;
import com.cyvotor.android.home.HomeActivity;
import com.cyvotor.android.library.R;
import com.cyvotor.android.notifications.restclient.RestClient;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.text.ParseException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationAsyntask extends AsyncTask<String, Void, Response<Notification>> {

	private Context context;
	/**
	 * With a limit of 1, doPost's loop always ends after its first attempt, because iterationCount
	 * is incremented before the check.
	 */
	private static final int MAX_ITERATION_COUNT = 1;
	private int iterationCount = 0;
	/**
	 * Remembered so that handleResponse can resend the request with the same method after logging
	 * in again.
	 */
	private RestClient.RequestMethod currentRequestMethod;
	private boolean showDialogue;
	/**
	 * Paging values sent as offset and count by getNotificiationList.
	 */
	int index, count;

	public NotificationAsyntask() {
	}

	public NotificationAsyntask(Context context, int index, int count, boolean showDialogue) {
		// handleSessionExpiry reads resources through this context, so an instance built with the
		// no-argument constructor throws NullPointerException on a 302.
		this.context = context;
		this.index = index;
		this.count = count;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Response<Notification> doInBackground(String... params) {
		// params are ignored. Success yields a Response with code 0 and logs the item count, which
		// is 0 when the result or its list is null. Any exception yields code 1 carrying the
		// exception and posts a NotificationEvent with a null notification on the bus.
		Response<Notification> response = null;
		try {
			Notification res = getNotificiationList(index, count);
			response = new Response<>(0);
			response.setResult(res);
			FCApp.Companion.getAnalyticsManager().logEvent(new EventDetails(EventName.LOADED_NOTIFICATIONS)
					.withProperties(EventProperty.Companion.getLoadedNotificationsProperties((res != null && res.getNotifications() != null) ? res.getNotifications().size() : 0)));
		} catch (Exception e) {
			response = new Response<>(1, e);
			BusProvider.Companion.post(new NotificationEvent(null));
			e.printStackTrace();
		}
		return response;
	}

	@Override
	protected void onPostExecute(Response<Notification> result) {
		boolean isHomeActivity = context instanceof HomeActivity;
	}

	public Notification getNotificiationList(int index, int count) throws ParseException,
	RestException, JSONException, JsonParseException,JsonMappingException, IOException {

		String API_URL = ConfigHelper.Companion.getBaseUrl() + "/api/notifications";
		RestClient rc = new RestClient(API_URL);
		// Example: index 0 and count 500 send offset=0 and count=500.
		rc.addParam("offset", String.valueOf(index));
		rc.addParam("count", String.valueOf(count));
		doGet(rc, true);
		// parseNotification returns an empty Notification when data is null, so the list passed on
		// may be null; formatNotifications tolerates that.
		Notification notificationNew = parseNotification(rc.getResponse());
		formatNotifications(notificationNew.getNotifications(), notificationNew.getNotificationsCount());
		return notificationNew;
	}

	/**
	 * A cookie matches when its domain is a substring of the base URL. The matches are joined as
	 * name=value pairs, in store order, and passed to resetHeader as one header.
	 */
	private void setCookie(RestClient rc) {
		List<HttpCookie> httpCookieList = QualeVioApi.Companion.getCookiesStore().getCookies();
		StringBuilder cookieHeader = new StringBuilder();
		for (HttpCookie httpCookie : httpCookieList) {
			// A cookie matches when its domain string appears anywhere in the base URL.
			if (ConfigHelper.Companion.getBaseUrl().contains(httpCookie.getDomain())) {
				if (cookieHeader.length() > 0) {
					cookieHeader.append("; ");
				}
				cookieHeader.append(httpCookie.getName()).append("=").append(httpCookie.getValue());
			}
		}
		// When no cookie matches, resetHeader is not called.
		if (cookieHeader.length() > 0) {
			rc.resetHeader("Cookie", cookieHeader.toString());
		}
	}

	/**
	 * Each bean's spannable message is replaced in place, in list order; a null list does nothing.
	 */
	public void formatNotifications(List<NotificationBean> notificationBeanList, int notificationCount) {
		if (notificationBeanList != null) {
			for (NotificationBean notificationBeanNew : notificationBeanList) {
				SpannableStringBuilder spanMsg = NotificationsHelper.Companion.getMyNotificationFormatted(notificationBeanNew);
				notificationBeanNew.setSpanableMessage(spanMsg);
			}
		}
	}

	/**
	 * Order matters: cookies are set first, then the request runs, then handleResponse may log in
	 * again and resend. It all runs synchronously on the caller's thread.
	 */
	public void doGet(RestClient rc, boolean isCookieNeeded) throws RestException,
	UnsupportedEncodingException {
		if (isCookieNeeded) {
			setCookie(rc);
		}
		currentRequestMethod = RestClient.RequestMethod.GET;
		iterationCount++;
		rc.execute(currentRequestMethod);
		handleResponse(rc);
	}

	private void handleResponse(RestClient rc) throws UnsupportedEncodingException,
	RestException {
		// A 302 is treated as an expired session. After the login, the cookies are rebuilt and the
		// same request runs once more; the second response goes to the caller without this check.
		if (rc.getResponseCode() == 302) {
			handleSessionExpiry();
			setCookie(rc);
			rc.execute(currentRequestMethod);
		}
	}

	/**
	 * Performs a blocking login with the stored user name, password and time zone. Any failure,
	 * including an empty login stream, is turned into RestException 302 with the message "Session
	 * expired".
	 */
	private void handleSessionExpiry() throws RestException {
		Resources res = context.getResources();
		String key = res.getString(R.string.encrypt_key);
		try {
			Login login;
			String password, strUserName;
			strUserName = MyPreferences.Companion.getUserName();
			password = MyPreferences.Companion.getPassword();
			login = QualeVioApi.Companion.getEndpoints().login(strUserName, password, DateHelper.Companion.getTimeZone())
					.toBlocking().first().getData();

		} catch(Exception e) {
			throw new RestException(302, "Session expired");
		}
	}

	/**
	 * Returns an empty Login when data is null. Otherwise data.user must exist, or getJSONObject
	 * throws JSONException. The user is mapped to Author with a default ObjectMapper, which,
	 * unlike parseNotification's, fails on unknown properties.
	 */
	public static Login parseLogin(String response) throws JSONException, JsonParseException, IOException {
		ObjectMapper loMapperMain = new ObjectMapper();
		JsonFactory loJsonFactory = new JsonFactory();
		JSONObject json = new JSONObject(response);
		Login postLogin = null;
		JsonParser jp;
		String errorMessage;
		if (json.has("errorMessage")) {
			errorMessage = json.getString("errorMessage");
		}
		postLogin = new Login();
		if (!json.isNull("data")) {
			JSONObject data = json.getJSONObject("data");
			JSONObject user = data.getJSONObject("user");
			Author user_user = null;
			jp = loJsonFactory.createJsonParser(user.toString());
			user_user = loMapperMain.readValue(jp, Author.class);
			postLogin.setUser(user_user);
		}
		return postLogin;
	}

	public void doPost(RestClient rc, boolean isCookieNeeded) throws RestException,
	UnsupportedEncodingException {
		if (isCookieNeeded) {
			setCookie(rc);
		}
		currentRequestMethod = RestClient.RequestMethod.POST;
		// Only RestException codes 1000 and 1026 are kept as retryable; any other code is rethrown
		// as a new RestException with the same code and message.
		do {
			RestException ex = null;
			try {
				iterationCount++;
				rc.execute(currentRequestMethod);
				handleResponse(rc);
			} catch (RestException e) {
				ex = e;
				if (!(ex instanceof RestException)
						|| (ex.getHttpStatusCode() != 1000 && ex.getHttpStatusCode() != 1026 )) {
					throw new RestException(ex.getHttpStatusCode(), ex.getMessage());
				}
			}
			// On success the loop exits. On a retryable code it throws once iterationCount reaches
			// MAX_ITERATION_COUNT.
			if (ex == null || iterationCount >= MAX_ITERATION_COUNT) {
				if (ex != null) {
					throw new RestException(ex.getHttpStatusCode(), ex.getMessage());
				} else {
					break;
				}
			}
		} while (true);
	}

	/****
	 * Parse response and store each information about notification to
	 * NotificationBean and construct the list of NotificationBean.
	 *
	 * @param response
	 * @return the parsed Notification, or an empty Notification if the
	 *         response has no data
	 */

	public static Notification parseNotification(String response) throws JSONException,
	JsonParseException, JsonMappingException, IOException {
		ObjectMapper loMapperMain = new com.fasterxml.jackson.databind.ObjectMapper();
		// Fields in data that have no matching property in Notification are skipped instead of
		// failing the parse.
		loMapperMain.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
		JsonFactory loJsonFactory = new JsonFactory();
		JSONObject json = new JSONObject(response);
		if (!json.isNull("data")) {
			JSONObject data = (JSONObject) json.getJSONObject("data");
			JsonParser jp;
			// Only the data object is re-serialized and bound, so Notification's properties map to
			// keys inside data and not to the envelope.
			jp = loJsonFactory.createJsonParser(data.toString());
			return (Notification) loMapperMain.readValue(jp, Notification.class);
		} else {
			return new Notification();
		}
	}
}
