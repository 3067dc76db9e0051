/*
 * A WebView with JavaScript enabled that exposes its own CommandInterface to the page as
 * GreeCommand; addNewListener forwards to that interface, so listeners hear commands from this
 * view only.
 */
package net.talveren.asdk.core.ui;

import android.content.Context;
import android.webkit.WebView;

/**
 * The WebView of the popups. Commands that its page sends reach the added listeners.
 */
public class GreeWebView extends WebView {
    private final CommandInterface mCommandInterface = new CommandInterface();

    public GreeWebView(Context context) {
        super(context);
        // JavaScript must be on, or the page could not call the injected interface.
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(mCommandInterface, CommandInterface.NAME);
    }

    public void addNewListener(WebViewPopupDialog.OnPopupCommandListener listener) {
        mCommandInterface.addListener(listener);
    }
}
