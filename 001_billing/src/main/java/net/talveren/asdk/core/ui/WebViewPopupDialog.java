/*
 * Base of the library's web popups: the constructor lays out a title bar, holding a title text and
 * a hidden close button, above a GreeWebView that fills the rest of the height. Subclasses supply
 * the WebViewClient, the endpoint URL and the opened and closed event numbers. show logs the
 * opened event and loads the endpoint; dismiss first reports the current URL to the client, then
 * logs the closed event. mManager and mPerformData are left for subclasses to time their flows.
 */
package net.talveren.asdk.core.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.analytics.performance.PerformanceIndexMap;

import org.json.JSONObject;

/**
 * A dialog of a title bar over a GreeWebView. Showing it loads getEndPoint(), when there is one.
 */
public abstract class WebViewPopupDialog extends Dialog {
    private static final String TAG = "WebViewPopupDialog";

    protected PerformanceIndexMap mManager = new PerformanceIndexMap();
    protected PerformanceIndexMap.PerformanceData mPerformData;

    private final GreeWebView mWebView;
    private final TextView mTitle;
    private final Button mDismissButton;

    public WebViewPopupDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // createWebViewClient runs inside this constructor, before a subclass's own field
        // initializers and constructor body, so it can rely only on what it sets itself;
        // getWebViewClient must already return that client on the lines below.
        createWebViewClient();
        mWebView = new GreeWebView(context);
        mWebView.setWebViewClient(getWebViewClient());

        mTitle = new TextView(context);
        mDismissButton = new Button(context);
        mDismissButton.setText(RR.string("gree_button_close"));
        // Starts hidden; switchDismissButton shows it.
        mDismissButton.setVisibility(View.GONE);
        mDismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        LinearLayout titleBar = new LinearLayout(context);
        // Width 0 with weight 1 lets the title take all the width the button leaves.
        titleBar.addView(mTitle, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        titleBar.addView(mDismissButton);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(titleBar);
        // Height 0 with weight 1 gives the web view all the height below the title bar.
        layout.addView(mWebView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);
    }

    protected abstract void createWebViewClient();

    protected abstract PopupDialogWebViewClient getWebViewClient();

    protected abstract int getOpenedEvent();

    protected abstract int getClosedEvent();

    protected abstract String getEndPoint();

    public GreeWebView getWebView() {
        return mWebView;
    }

    public void switchDismissButton(boolean show) {
        mDismissButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * 0, the purchase popup, is titled with the app's name; 2, the history, by setTitle.
     */
    public void setTitleType(int type) {
        // Any type other than 0 clears the title, so a later setTitle call supplies the text.
        mTitle.setText(type == 0 ? getContext().getApplicationInfo()
                .loadLabel(getContext().getPackageManager()) : "");
    }

    @Override
    public void setTitle(CharSequence title) {
        mTitle.setText(title);
    }

    @Override
    public void show() {
        // The dialog is shown before loading starts, and a null endpoint leaves the web view
        // blank.
        super.show();
        GLog.d(TAG, "event " + getOpenedEvent());
        String endPoint = getEndPoint();
        if (endPoint != null) {
            mWebView.loadUrl(endPoint);
        }
    }

    @Override
    public void dismiss() {
        // The client gets the URL before the dialog goes away; getUrl is null if nothing was
        // loaded.
        getWebViewClient().onDialogClose(mWebView.getUrl());
        GLog.d(TAG, "event " + getClosedEvent());
        super.dismiss();
    }

    public abstract static class PopupDialogWebViewClient extends WebViewClient {
        protected final Context mContext;

        public PopupDialogWebViewClient(Context context) {
            mContext = context;
        }

        /**
         * Called from dismiss with the web view's last URL, which may be null.
         */
        protected abstract void onDialogClose(String url);
    }

    /**
     * Receives the page's commands; each does nothing unless overridden.
     */
    public static class OnPopupCommandListener {
        public void onContactForDeposit(CommandInterface sender, JSONObject params) {
        }

        public void onSeeMore(CommandInterface sender, JSONObject params) {
        }
    }
}
