/*
 * Shows a full-screen dialog with a WebView that displays a page, an image, a video or an HTML
 * snippet, with the mode picked from the fragment's arguments. onCreateView reads the arguments,
 * copies the app's session cookie from the API cookie store into the WebView cookie manager, and
 * then calls one open method. Each open method installs its own WebViewClient that hides the
 * progress bar when loading finishes. In survey mode the URL is a path under the configured base
 * URL, and after every page load a page script is queried; a true reply closes the dialog or
 * finishes the activity.
 */
package com.cyvotor.android.messaging_center;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.cyvotor.android.activity.ActivityDetailActivity;
import com.cyvotor.android.api.QualeVioApi;
import com.cyvotor.android.helper.ConfigHelper;
import com.cyvotor.android.helper.Logger;
import com.cyvotor.android.library.R;

import java.net.HttpCookie;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public class WebviewDialogFragment extends DialogFragment {

    /**
     * Request code for the external viewer that openVideo starts when a link is followed.
     */
    static final int STATIC_RESULT = 2;
    private static final String TAG = "WebviewDialogFragment";
    private WebView webView;
    private ProgressBar loading;
    private boolean isSurvey, contentLandingDisabled;
    private String baseUrl;
    /**
     * Set only when the host is an ActivityDetailActivity; onCancel checks the same condition
     * before using it.
     */
    private SurveyDialogInterface surveyDialogInterface;
    private Activity activity;
    private boolean isFooterUrl;
    private boolean isFooterHtml;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog has no title bar, so the WebView gets the whole window.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.survey_dialog_fragment, null, false);
        webView = (WebView) v.findViewById(R.id.survey_webview);

        baseUrl = ConfigHelper.Companion.getBaseUrl();

        // Arguments are required; a fragment shown without a bundle fails here.
        Bundle b = getArguments();
        String webviewUrl = null;
        String type = null;
        if (b.containsKey("webviewUrl")) {
            webviewUrl = b.getString("webviewUrl");
        }
        if (b.containsKey("isSurvey")) {
            isSurvey = b.getBoolean("isSurvey");
            // getBoolean yields false when the key is absent, so dismissing the dialog is the
            // default outcome in loadJavascript.
            contentLandingDisabled = b.getBoolean("contentLandingDisabled");
        }
        if (b.containsKey("isFooterUrl")) {
            isFooterUrl = b.getBoolean("isFooterUrl");
        }
        if (b.containsKey("isFooterHtml")) {
            isFooterHtml = b.getBoolean("isFooterHtml");
        }
        if (b.containsKey("type")) {
            type = b.getString("type");
        }

        loading = (ProgressBar) v.findViewById(R.id.webview_survey_progress);

        // Without a webviewUrl nothing is loaded, and only the layout with its progress bar is
        // shown.
        if (webviewUrl != null) {


            System.out.println("url:::" + webviewUrl);
            CookieSyncManager.createInstance(webView.getContext());
            CookieManager manager = CookieManager.getInstance();
            manager.setAcceptCookie(true);
            // Old session cookies are cleared before the current session cookie is copied in.
            manager.removeSessionCookie();

            // The cookie target defaults to the base URL. It switches to the link's own protocol
            // and host only when the hosts match, for example an http link on the base host. A
            // relative survey path cannot be parsed as a URL, so the catch keeps baseUrl.
            String urlToLoadCookie = baseUrl;
            try {
                URL url = new URL(webviewUrl);
                URL base = new URL(baseUrl);
                if (url.getHost().equalsIgnoreCase(base.getHost())) {
                    urlToLoadCookie = url.getProtocol() + "://" + url.getHost();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            List<HttpCookie> cookies = QualeVioApi.Companion.getCookiesStore().getCookies();
            for (int i = 0; i < cookies.size(); i++) {
                HttpCookie cookie = cookies.get(i);
                String cookieName = cookie.getName();
                String cookieVal = cookie.getValue();
                // The match is a case-sensitive substring test on the name.
                if (cookieName.contains("JSESSION")) {// only the session cookie is passed on
                    manager.setCookie(urlToLoadCookie, cookieName + "=" + cookieVal);
                }
            }
            CookieSyncManager cookieSyncMngr = CookieSyncManager.getInstance();
            // The sync pushes the cookie to the WebView store before any page is requested.
            cookieSyncMngr.sync();
            // Type matching ignores case, and a missing or unknown type falls back to the plain
            // web page mode.
            if (type != null) {
                if (type.equalsIgnoreCase("image")) {
                    openImage(webviewUrl);
                } else if (type.equalsIgnoreCase("video")) {
                    openVideo(webviewUrl);
                } else if (type.equalsIgnoreCase("embed")) {
                    openEmbed(webviewUrl);
                } else {
                    openWebview(webviewUrl);
                }
            } else {
                openWebview(webviewUrl);
            }

        }

        return v;
    }

    private void openVideo(String url) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(view.getContext());
                builder.setMessage(R.string.notification_error_ssl_cert_invalid);
                builder.setPositiveButton(android.R.string.ok, null);
                builder.create().show();
                // The default handler cancels the load, so the page is not shown after the
                // warning.
                super.onReceivedSslError(view, handler, error);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                loading.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Following a link also hands the URL to an external VIEW intent and removes this
                // fragment. Returning false still lets the WebView perform the navigation itself.
                view.loadUrl(url);
                Intent i = new Intent("android.intent.action.VIEW", Uri.parse(url));
                i.setData(Uri.parse(url));
                startActivityForResult(i, STATIC_RESULT);
                removeSelf();
                return false;
            }

        });

        webView.setWebChromeClient(new WebChromeClient() {

        });


        webView.loadUrl(url);
    }

    private void removeSelf() {
        // Needs the fragment to be attached, since getActivity would be null otherwise.
        getActivity().getFragmentManager().beginTransaction().remove(this).commit();
    }

    private void openWebview(String url) {
        Log.v(TAG, "openWebview");
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        Logger.Companion.i(TAG, "openWebview: " + url);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                loading.setVisibility(View.GONE);
                //Method call to dismiss the webviewDialog box on user Submission.
                loadJavascript("isSurveyComplete();");
                Logger.Companion.i(TAG, "onPageFinished: " + url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }
        });

        if (isSurvey) {
            // A survey URL is a path, so it is appended to the configured base URL.
            String fullUrl = baseUrl + url;
            webView.loadUrl(fullUrl);
        } else {
            webView.loadUrl(url);
        }

    }

    private void openEmbed(String url) {
        Log.v(TAG, "openEmbed");
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Zoom and wide-viewport settings let content larger than the screen be scaled to fit and
        // pinched.
        webSettings.setBuiltInZoomControls(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                loading.setVisibility(View.GONE);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });


        // In this mode the argument holds HTML markup rather than an address, and it is rendered
        // directly as text/html.
        webView.loadData(url, "text/html", "UTF-8");
    }


    private void openImage(String url) {
        Log.v(TAG, "openImage");
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                loading.setVisibility(View.GONE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load tapped links itself instead of handing
                // them to another app.
                return false;
            }
        });
        webView.loadUrl(url);
    }

    @Override
    public void onAttach(Activity activity) {
        // Only this activity type is cast to the survey callback interface.
        if (activity instanceof ActivityDetailActivity) {
            surveyDialogInterface = (SurveyDialogInterface) activity;
        }
        this.activity = activity;
        super.onAttach(activity);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // To make full screen navigation dialog
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // This condition matches the one in onAttach, so the callback is set whenever it is
        // called.
        if (activity instanceof ActivityDetailActivity && isSurvey) {
            surveyDialogInterface.dialogCancelListner();
        }
        super.onCancel(dialog);
    }

    public void loadJavascript(String method) {
        // The callback gets the script result encoded as JSON, so a JavaScript true arrives as the
        // string "true". Values such as "false" or "null" leave the dialog open.
        webView.evaluateJavascript(method, value -> {
            if (value != null) {
                if (value.equalsIgnoreCase("true")) {
                    Log.v(TAG, "javascript value = " + value);
                    // With landing disabled the whole host activity closes, not just this dialog.
                    if (contentLandingDisabled) {
                        getActivity().finish();
                    } else {
                        dismiss();
                    }
                }
            }
        });
    }
}
