/*
 * Records instead of running: javascript: URLs collect in scripts, and posts set postedUrl and
 * postedData. getUrl reports the last non-script URL or base URL, so a page's client sees its own
 * URL.
 */
package net.talveren.asdk.billing;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * A WebView shadow that keeps the scripts a page is given and what is posted; as in a WebView, a
 * javascript: URL runs in the page and leaves its URL as it is.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    public final List<String> scripts = new ArrayList<String>();
    public String postedUrl;
    public String postedData;
    private String mUrl;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        // A script leaves mUrl alone, so getUrl still names the loaded page afterwards.
        if (url.startsWith("javascript:")) {
            scripts.add(url);
        } else {
            mUrl = url;
            super.loadUrl(url);
        }
    }

    /** The page's URL: for loaded data, its base URL. */
    @Implementation
    @Override
    protected String getUrl() {
        return mUrl;
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType,
                                       String encoding, String historyUrl) {
        mUrl = baseUrl;
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Implementation
    protected void postUrl(String url, byte[] postData) {
        postedUrl = url;
        postedData = new String(postData);
        // Loading the posted URL makes getUrl report it, as a post navigates the page.
        loadUrl(url);
    }
}
