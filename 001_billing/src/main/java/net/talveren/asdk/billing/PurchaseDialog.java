/*
 * Shows the coin shop page in a popup web view and intercepts app-scheme links from it. A purchase
 * link that carries a product_id passes several checks in turn: a valid user id, billing support,
 * and an optional confirmation when the local purchase database still holds an unfinished order.
 * The dialog then asks the server for the user's status and hands the product id to the billing
 * helper only when that status is non-negative. Timings are recorded in the shared mPerformData as
 * deposit_start when a purchase link is seen and deposit_end on the completion page. A history
 * link closes the dialog and opens PurchaseHistoryActivity.
 */
package net.talveren.asdk.billing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.WebView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TreeMap;

import net.talveren.asdk.api.Request;
import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.analytics.performance.PerformanceIndexMap;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.ui.GreeWebView;
import net.talveren.asdk.core.ui.WebViewPopupDialog;
import net.talveren.asdk.core.util.Scheme;
import net.talveren.vendor.com.google.gson.Gson;
import net.talveren.vendor.com.google.gson.JsonSyntaxException;

import org.apache.http.HeaderIterator;

public class PurchaseDialog extends WebViewPopupDialog {

    private static final String TAG = PurchaseDialog.class.getSimpleName();

    // EVENT
    public static final int OPENED = 0x00; /* open purchase dialog */
    public static final int CLOSED = 0x01; /* close purchase dialog */

    private PurchaseActivity mActivity;
    private GreeWebView mWebView;
    private PurchaseDialogWebViewClient mWebViewClient;

    public PurchaseDialog(PurchaseActivity activity) {
        super(activity);
        // mManager and mPerformData are inherited; one performance record is created for each
        // dialog and both deposit markers below are written to it.
        mPerformData = mManager.createData(PerformanceIndexMap.PerformanceFlowIndex.PAYMENT_DEPOSIT_IAB);

        mActivity = activity;
        mWebView  = getWebView();

        switchDismissButton(true);
    }

    public void loadUrl(String url) {
        mWebView.loadUrl(url);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back steps through the web view's history first and closes the dialog only when there is
        // nothing to go back to; the key is consumed in both cases.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(mWebView.canGoBack()) {
                mWebView.goBack();
                return true;
            }

            dismiss();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void createWebViewClient() {
        // getWebViewClient returns this field, so it is null until this method has run.
        mWebViewClient = new PurchaseDialogWebViewClient(getContext());
    }

    @Override
    protected PopupDialogWebViewClient getWebViewClient() {
        return mWebViewClient;
    }

    @Override
    protected int getOpenedEvent() {
        return OPENED;
    }

    @Override
    protected int getClosedEvent() {
        return CLOSED;
    }

    @Override
    protected String getEndPoint() {
        // The source app id is appended with "&", which relies on the coin shop URL already
        // carrying a query string.
        return BillingUrl.getCoinShopUrl() + "&src_app_id=" + CallerInfo.getAppId();
    }

    private class PurchaseDialogWebViewClient extends PopupDialogWebViewClient {

        public PurchaseDialogWebViewClient(Context context) {
            super(context);
        }

        @Override
        protected void onDialogClose(String url) {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Purchase links are tried first, then history links; only a URL matched by neither
            // reaches the base class.
            if(handlePurchaseRequest(url) == true) {
                return true;
            }

            if(handleHistoryLaunch(url) == true) {
                return true;
            }

            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // deposit_end is recorded only for a finished page whose URL contains
            // act=google_iab_ok, so a purchase flow that never reaches that page has a start
            // marker and no end.
            if (url.contains("act=google_iab_ok")) {
                mManager.recordData(mPerformData, "deposit_end");
            }
        }

        /**
         * Gson targets that mirror the response shape {"entry":{"user_status":...}}; the field
         * names must match the JSON keys exactly.
         */
        private class UserStatus {
            public UserStatusEntry entry;
        }

        private class UserStatusEntry {
            public String user_id;
            public String user_status;
            public String title;
            public String message;
            public String cause;
        }

        private boolean handlePurchaseRequest(String url) {
            // Only URLs made of the app scheme followed by "://purchase" are handled here;
            // everything else returns false so other handlers can try.
            if (!url.startsWith(Scheme.getAppScheme() + "://purchase")) {
                return false;
            }
            mManager.recordData(mPerformData, "deposit_start");
            final String productId = Uri.parse(url).getQueryParameter("product_id");
            // A purchase link without product_id is still consumed, so the web view does not load
            // it, but nothing else happens.
            if (productId == null) {
                return true;
            }

            // With an invalid user id, the alert's button sends the user to relogin instead of
            // continuing the purchase.
            if (!CallerInfo.isValidUserId()) {
                mActivity.showAlertDialog(
                        android.R.drawable.ic_dialog_alert,
                        RR.string("gree_alert_error_title"),
                        RR.string("gree_check_user_id_failed_message"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                BillingSetupActivity.relogin(mActivity);
                            }
                        });
                return true;
            }

            if (!mActivity.getGreeBilling().checkBillingSupported()) {
                mActivity.showBillingUnsupportedAlertDialog();
                return true;
            }

            OnResponseCallback<String> callback = new OnResponseCallback<String>() {
                @Override
                public void onSuccess(int responseCode, HeaderIterator headers, String response) {
                    // The response can arrive after the dialog has closed; in that case it is
                    // dropped without showing anything.
                    if (isShowing() == false) {
                        return;
                    }
                    Gson gson = new Gson();
                    UserStatus userStatus = null;
                    try {
                        userStatus = gson.fromJson(response, UserStatus.class);
                    } catch (JsonSyntaxException e) {
                        GLog.printStackTrace(TAG, e);
                    }
                    if (userStatus == null) {
                        return;
                    }

                    int status = 0;
                    try {
                        // A user_status that is not a number ends the flow silently after logging.
                        status = Integer.parseInt(userStatus.entry.user_status);
                    } catch (NumberFormatException e) {
                        GLog.printStackTrace(TAG, e);
                        return;
                    }
                    // A negative status blocks the purchase; the alert text is the title and
                    // message joined by a newline, e.g. title "A" and message "B" give "A\nB", or
                    // only the message when the title is empty.
                    if (status < 0) {
                        String message;
                        if (TextUtils.isEmpty(userStatus.entry.title)) {
                            message = userStatus.entry.message;
                        } else {
                            message = userStatus.entry.title + "\n" + userStatus.entry.message;
                        }
                        mActivity.showAlertDialog(
                                android.R.drawable.ic_dialog_alert,
                                RR.string("gree_alert_error_title"),
                                message,
                                null);
                        return;
                    }
                    requestPurchase(productId);
                }

                @Override
                public void onFailure(int responseCode, HeaderIterator headers, String response) {
                    // The purchase request is aborted before the isShowing check, so it happens
                    // even when the dialog is already gone.
                    BillingResponseHandler.abortPurchaseRequest();
                    if (isShowing() == false) {
                        return;
                    }
                    mActivity.showAlertDialog(
                            android.R.drawable.ic_dialog_alert,
                            RR.string("gree_alert_error_title"),
                            RR.string("gree_alert_connection_error_message"),
                            null);
                }
            };

            // When an unfinished order exists, the link is consumed at once and the user chooses:
            // the positive button opens the history, the negative one goes on with the status
            // request using the same callback.
            if (isRemainingUncompletedOrder()) {
                new AlertDialog.Builder(mActivity)
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .setTitle(mActivity.getString(
                                RR.string("gree_confirm_sequential_purchase_title")))
                        .setMessage(mActivity.getString(
                                RR.string("gree_confirm_sequential_purchase_message")))
                        .setPositiveButton(
                                mActivity.getString(RR.string(
                                        "gree_button_confirm_sequential_purchase_history")),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        PurchaseHistoryActivity.launch(mActivity);
                                    }
                                })
                        .setNegativeButton(
                                mActivity.getString(RR.string("gree_button_confirm_sequential_purchase")),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        requestUserStatus(productId, callback);
                                    }
                                })
                        .create().show();

                return true;
            }

            // Marks a purchase request as started; onFailure's abortPurchaseRequest is the
            // matching call.
            BillingResponseHandler.startPurchaseRequest();
            requestUserStatus(productId, callback);
            return true;
        }

        private boolean isRemainingUncompletedOrder() {
            // A short-lived database instance is opened, queried and closed within this call.
            PurchaseDatabase db = new PurchaseDatabase(mActivity);
            boolean isRemainingUncompletedOrder = db.hasUncompletedOrder();
            db.close();
            return isRemainingUncompletedOrder;
        }

        private void requestUserStatus(String productId, OnResponseCallback<String> listener) {
            TreeMap<String, Object> param = new TreeMap<String, Object>();
            // TreeMap keeps the request parameters sorted by key; purchaseDate is local time
            // formatted as yyyyMMddHHmmss.
            param.put("purchaseDate", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
            param.put("productId", productId);
            param.put("appVersion", Core.getAppVersion());
            param.put("verifyType", "P001");

            new Request().oauthGree("/userstatus/@me/@self", "get", param, null,
                    false, true, listener);
        }

        private void requestPurchase(String productId) {
            // A false result from the billing helper means the request could not start, so an
            // alert is shown and a warning is logged.
            if (!mActivity.getGreeBilling().requestPurchase(productId)) {
                mActivity.showAlertDialog(
                        android.R.drawable.ic_dialog_alert,
                        RR.string("gree_alert_error_title"),
                        RR.string("gree_cannot_connect_market_message"),
                        null);
                GLog.w(TAG, "REQUEST_PURCHASE failed.");
            }
        }

        private boolean handleHistoryLaunch(String url) {
            // Matches links that start with the app scheme and end with the wallet deposit history
            // host; the dialog is dismissed before the history screen is launched.
            if (url.startsWith(Scheme.getAppScheme()) &&
                    url.endsWith(Scheme.getWalletDepositHistoryHost())) {
                dismiss();
                PurchaseHistoryActivity.launch(mActivity);
                return true;
            }
            return false;
        }
    }
}
