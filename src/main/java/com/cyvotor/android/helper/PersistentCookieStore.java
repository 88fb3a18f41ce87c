/*
 * Stores HTTP cookies as JSON strings in one SharedPreferences file, each keyed by name, domain
 * and path. A static in-memory map mirrors that file. The first constructor call with a context
 * loads the file into the map and drops entries that fail to decode or have expired. After that,
 * each add, remove and clear updates the map and the file together under the map's lock.
 */
package com.cyvotor.android.helper;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A CookieStore kept in SharedPreferences, so the session cookies survive a restart. All
 * instances share one set of cookies: the app makes a new store for each API client, and a
 * cookie set through one of them is seen by all. getCookies() returns a copy whose clear()
 * empties the store.
 */
public class PersistentCookieStore implements CookieStore {
    private static final String PREFS_NAME = "CookiePrefsFile";
    /**
     * Static and kept in insertion order; it is also the lock for every read and write of the map
     * and of prefs.
     */
    private static final Map<String, HttpCookie> cookies = new LinkedHashMap<>();
    /**
     * Null until a constructor gets a context, and while it is null cookies live only in memory.
     */
    private static SharedPreferences prefs;

    public PersistentCookieStore(Context context) {
        SharedPreferences preferences = context == null ? null : context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        synchronized (cookies) {
            // Android hands out one preferences object per file, so the cookies are read once.
            if (preferences != null && preferences != prefs) {
                prefs = preferences;
                cookies.clear();
                for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
                    // Any entry that fails to decode gives null and is removed from the file just
                    // below.
                    HttpCookie cookie = decode(String.valueOf(entry.getValue()));
                    if (cookie != null && !cookie.hasExpired()) {
                        cookies.put(entry.getKey(), cookie);
                    } else {
                        prefs.edit().remove(entry.getKey()).apply();
                    }
                }
            }
        }
    }

    @Override
    public void add(URI uri, HttpCookie cookie) {
        // A cookie without a domain takes the request host, so the key and later domain matching
        // have one to compare.
        if (cookie.getDomain() == null && uri != null) {
            cookie.setDomain(uri.getHost());
        }
        // The key is name|domain|path, and a null path becomes the text "null"; remove builds its
        // key the same way.
        String key = cookie.getName() + "|" + cookie.getDomain() + "|" + cookie.getPath();
        synchronized (cookies) {
            // Removing before the put moves a replaced cookie to the end of the insertion order,
            // so getCookies lists the newest one last.
            cookies.remove(key);
            // A cookie that arrives already expired (max-age 0) deletes the stored one.
            if (cookie.hasExpired()) {
                if (prefs != null) prefs.edit().remove(key).apply();
            } else {
                cookies.put(key, cookie);
                if (prefs != null) prefs.edit().putString(key, encode(cookie)).apply();
            }
        }
    }

    @Override
    public List<HttpCookie> get(URI uri) {
        String host = uri.getHost();
        List<HttpCookie> result = new ArrayList<>();
        for (HttpCookie cookie : getCookies()) {
            // Only the domain is compared, by a case-insensitive exact host match or by
            // HttpCookie.domainMatches, so domain .b.c matches host a.b.c; the path and secure
            // flag are not checked, and a URI with no host gets an empty list.
            if (host != null && (host.equalsIgnoreCase(cookie.getDomain())
                    || HttpCookie.domainMatches(cookie.getDomain(), host))) {
                result.add(cookie);
            }
        }
        return result;
    }

    @Override
    public List<HttpCookie> getCookies() {
        // The lock covers both the pruning and the copy, so adds and removes made later do not
        // change the returned list.
        synchronized (cookies) {
            removeExpired();
            return new ArrayList<HttpCookie>(cookies.values()) {
                @Override
                public void clear() {
                    super.clear();
                    PersistentCookieStore.this.removeAll();
                }
            };
        }
    }

    @Override
    public List<URI> getURIs() {
        List<URI> uris = new ArrayList<>();
        for (HttpCookie cookie : getCookies()) {
            // A leading dot is stripped, so .b.c with a null path yields an http URI with host b.c
            // and path /.
            String domain = cookie.getDomain().startsWith(".") ? cookie.getDomain().substring(1) : cookie.getDomain();
            uris.add(URI.create("http://" + domain + (cookie.getPath() == null ? "/" : cookie.getPath())));
        }
        return uris;
    }

    @Override
    public boolean remove(URI uri, HttpCookie cookie) {
        String key = cookie.getName() + "|" + cookie.getDomain() + "|" + cookie.getPath();
        synchronized (cookies) {
            // The file entry is dropped even if the map lacks the key; the result reports only the
            // map.
            if (prefs != null) prefs.edit().remove(key).apply();
            return cookies.remove(key) != null;
        }
    }

    @Override
    public boolean removeAll() {
        synchronized (cookies) {
            boolean hadCookies = !cookies.isEmpty();
            cookies.clear();
            if (prefs != null) prefs.edit().clear().apply();
            return hadCookies;
        }
    }

    /**
     * Called only from getCookies, with the lock held; removing through the iterator avoids a
     * ConcurrentModificationException during the scan.
     */
    private void removeExpired() {
        Iterator<Map.Entry<String, HttpCookie>> it = cookies.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, HttpCookie> entry = it.next();
            if (entry.getValue().hasExpired()) {
                it.remove();
                if (prefs != null) prefs.edit().remove(entry.getKey()).apply();
            }
        }
    }

    /**
     * The expiry is kept as an absolute time, since HttpCookie's max-age counts from when the
     * object was made. A session cookie (max-age -1) has none.
     */
    private static String encode(HttpCookie cookie) {
        try {
            JSONObject json = new JSONObject();
            json.put("name", cookie.getName());
            json.put("value", cookie.getValue());
            json.put("domain", cookie.getDomain());
            json.put("path", cookie.getPath());
            json.put("secure", cookie.getSecure());
            json.put("httpOnly", cookie.isHttpOnly());
            json.put("version", cookie.getVersion());
            if (cookie.getMaxAge() >= 0) {
                // For example, max-age 3600 saved at time T ms stores expiry T + 3,600,000.
                json.put("expiry", System.currentTimeMillis() + cookie.getMaxAge() * 1000);
            }
            return json.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    private static HttpCookie decode(String text) {
        try {
            JSONObject json = new JSONObject(text);
            // A missing name throws JSONException and a name that HttpCookie rejects throws
            // IllegalArgumentException; both end in null.
            HttpCookie cookie = new HttpCookie(json.getString("name"), json.optString("value"));
            if (json.has("domain")) cookie.setDomain(json.getString("domain"));
            if (json.has("path")) cookie.setPath(json.getString("path"));
            cookie.setSecure(json.optBoolean("secure"));
            cookie.setHttpOnly(json.optBoolean("httpOnly"));
            cookie.setVersion(json.optInt("version"));
            if (json.has("expiry")) {
                // Turns the stored instant back into seconds from now: 600 s after the save above
                // gives (3,600,000 − 600,000) / 1000 = 3000. A past expiry clamps to 0, which
                // hasExpired() treats as expired.
                cookie.setMaxAge(Math.max(0, (json.getLong("expiry") - System.currentTimeMillis()) / 1000));
            }
            return cookie;
        } catch (JSONException | IllegalArgumentException e) {
            return null;
        }
    }
}
