/*
 * Shows the user's purchase history in a popup web view by loading a local HTML template and
 * filling it through JavaScript calls built from the purchase database. show() loads the template
 * with the app cache directory as base URL. When a page under that base finishes loading, the web
 * view client localizes the labels, appends up to ten of the user's orders and makes the web view
 * visible. The page's see-more command pages in further orders through updateList. Its
 * deposit-contact command posts an order's stored receipt to the help URL in the same web view,
 * and the back key walks back toward the template, reloads it, or dismisses the dialog.
 */
package net.talveren.asdk.billing;

import android.content.Context;
import android.database.Cursor;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.Date;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.analytics.performance.PerformanceIndexMap;
import net.talveren.asdk.core.ui.CommandInterface;
import net.talveren.asdk.core.ui.GreeWebView;
import net.talveren.asdk.core.ui.WebViewPopupDialog;
import net.talveren.vendor.com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseHistoryDialog extends WebViewPopupDialog {

    /**
     * Event codes handed to the base class through getOpenedEvent and getClosedEvent.
     */
    public static final int OPENED = 0;
    public static final int CLOSED = 1;

    private static final String TAG = PurchaseHistoryDialog.class.getSimpleName();
    private static final String CONTACT_FOR_DEPOSIT_KEY_ID = "id";

    /**
     * Fixed value sent as the rnt_type form field when inquiry posts a receipt to the help page.
     */
    private static final String GREE_IAP_RNT_TYPE = "6,69";

    private GreeWebView mWebView;

    /**
     * File URL of the app cache directory with a trailing slash; it is the base URL of the
     * template, and onPageFinished and reloadHistoryPage test URLs against it as a prefix to
     * recognise the template.
     */
    private final String mCacheDir;
    private PurchaseHistoryDialogWebViewClient mWebViewClient;

    public PurchaseHistoryDialog(Context context) {
        super(context);
        // Performance record for this flow; show() marks "history_start" on it and the
        // deposit-contact command marks "contact_start".
        mPerformData = mManager.createData(PerformanceIndexMap.PerformanceFlowIndex.PAYMENT_HISTORY);
        mWebView = getWebView();
        mWebView.addNewListener(new OnPurchaseHistoryDialogCommandListener());
        mCacheDir = "file://" + context.getCacheDir().getAbsolutePath() + "/";

        // Kept hidden until onPageFinished has localized and filled the template, so the raw
        // template is not shown.
        mWebView.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void createWebViewClient() {
        mWebViewClient = new PurchaseHistoryDialogWebViewClient(getContext());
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
        return null;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // With web history and the template not showing, a current index above 1 steps back once,
        // and the key is consumed unless that step lands on the template. Otherwise, or when it
        // does land there, the template is reloaded and the history cleared. For example, at index
        // 1 (one page past the template), 1 < 1 fails, so the template is reloaded directly. With
        // no history, or with the template showing, the dialog is dismissed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mWebView.canGoBack() && !isDisplayingHistoryPage()) {
                if (1 < mWebView.copyBackForwardList().getCurrentIndex()) {
                    mWebView.goBack();
                    if (!isDisplayingHistoryPage()) {
                        return true;
                    }
                }
                loadHistoryPage();
                mWebView.clearHistory();
            } else {
                dismiss();
            }
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    private boolean isDisplayingHistoryPage() {
        return mWebView.getUrl().equals("about:blank");
    }

    @Override
    public void show() {
        super.show();

        mManager.recordData(mPerformData, "history_start");
        loadHistoryPage();
    }

    private void loadHistoryPage() {
        // Relative references in the template resolve against the cache directory; the null
        // history URL leaves the history entry to the web view's default.
        mWebView.loadDataWithBaseURL(mCacheDir, BillingResource.getInstance().getHistoryData(),
                "text/html", "utf-8", null);
    }

    private void setupHistoryPage() {
        setTitle(getContext().getString(RR.string("gree_billing_history_title")));

        StringBuilder contentsBuilder = new StringBuilder();
        // Calls the page's localize() with the resource strings; the collation entries are left
        // empty and the collation area is then hidden by hideCollation().
        contentsBuilder.append("javascript:localize({'collation-message':'',");
        contentsBuilder.append("'collation-button':'',");
        contentsBuilder.append("'sub-title':'");
        contentsBuilder.append(
                getContext().getString(RR.string("gree_billing_history_subtitle"))).append("',");
        contentsBuilder.append("'sub-message':'");
        contentsBuilder.append(getContext().getString(RR.string("gree_billing_history_description")))
                .append("',");
        contentsBuilder.append("'see-more-message':'");
        contentsBuilder
                .append(getContext().getString(RR.string("gree_billing_history_see_more"))).append(
                        "',");
        contentsBuilder.append("'see-more-loading-message':'");
        contentsBuilder.append(
                getContext().getString(RR.string("gree_billing_history_see_more_loading_message")))
                .append("',");
        // The last entry leaves a trailing comma, which a JavaScript object literal accepts.
        contentsBuilder.append("})");
        mWebView.loadUrl(contentsBuilder.toString());
        mWebView.loadUrl("javascript:hideCollation()");
    }

    /**
     * Walks history rows in timestamp order and counts only rows whose receipt belongs to the
     * local user. A row is appended only once that count exceeds offset, and offset then advances,
     * so own orders before the requested page are skipped. Example: offset 10, limit 10: the first
     * ten own orders raise count to 10 with no output, the eleventh makes count 11 > 10 and is
     * appended, and the walk stops when offset reaches 20 or rows run out.
     */
    private void updateList(int offset, int limit) {
        int count = 0;
        PurchaseDatabase purchaseDatabase = new PurchaseDatabase(getContext());
        Cursor historyCursor = purchaseDatabase.queryAllOrderHistoryItemOrderByTimeStamp();
        if (historyCursor != null) {
            int targetLimit = offset + limit;
            while (offset < targetLimit && historyCursor.moveToNext()) {
                // Check own order.
                String orderId = historyCursor.getString(PurchaseDatabase.ORDER_ID_INDEX);
                Cursor cursorJSONRow = purchaseDatabase.queryJSONRow(orderId);
                if (cursorJSONRow != null) {
                    cursorJSONRow.moveToFirst();
                    if (isMyOrder(orderId, cursorJSONRow.getString(PurchaseDatabase.JSON_INDEX))) {
                        count++;
                        if (offset < count) {
                            offset++;
                            // The purchase time is in epoch milliseconds.
                            appendItem(historyCursor.getString(PurchaseDatabase.ORDER_ID_INDEX),
                                    historyCursor.getString(PurchaseDatabase.PRODUCT_ID_INDEX),
                                    historyCursor.getString(PurchaseDatabase.PRODUCT_NAME_INDEX),
                                    historyCursor.getString(PurchaseDatabase.STATE_INDEX),
                                    historyCursor.getLong(PurchaseDatabase.PURCHASE_TIME_INDEX));
                        }
                    }
                    cursorJSONRow.close();
                }
            }
            // Reports whether any further row exists, own or not, so the page knows whether to
            // offer more.
            boolean existNext = historyCursor.moveToNext();
            historyCursor.close();

            // The page receives the advanced offset as the start of the next request; %s prints
            // existNext as a JavaScript true or false literal.
            mWebView.loadUrl(String.format("javascript:updateSeeMore(%d, %d, %s)", offset, limit,
                    existNext));
        }
        purchaseDatabase.close();
        // Also reached when the history cursor is null, so a missing cursor shows the no-history
        // message too.
        if (count == 0) {
            addNoHistoryDescription();
        }
    }

    /**
     * Replaces everything inside the page's "container" element with a single message item; it
     * does not append.
     */
    private void addNoHistoryDescription() {
        StringBuilder contentsBuilder = new StringBuilder();
        contentsBuilder.append("javascript:");
        contentsBuilder
                .append("document.getElementById(\"container\").innerHTML=\"<div class='list-item more center'>");
        contentsBuilder.append(
                getContext().getString(RR.string("gree_billing_history_no_history"))).append(
                "</div>\";");
        mWebView.loadUrl(contentsBuilder.toString());
    }

    private void appendItem(String orderId, String productId, String productName, String status,
            long purchaseTime) {
        // Uses the default locale's date-time style and the device time zone.
        DateFormat dateFormat = DateFormat.getDateTimeInstance();
        Date date = new Date(purchaseTime);
        String dateString = dateFormat.format(date);

        // With no stored name, the product id serves as the title, and requestUntilSuccess is
        // called with that id.
        if (TextUtils.isEmpty(productName)) {
            productName = productId;
            ProductList.requestUntilSuccess(productId);
        }

        StringBuilder contentsBuilder = new StringBuilder();
        // Each database value passes through escapeForScript before it goes inside a quoted
        // literal; a null value comes back as null, which StringBuilder writes as the text "null".
        contentsBuilder.append("javascript:appendItem({'id':'").append(escapeForScript(orderId)).append("',");
        contentsBuilder.append("'title':'").append(escapeForScript(productName)).append("',");
        contentsBuilder.append("'status':'").append(escapeForScript(status)).append("',");
        contentsBuilder.append("'date':'").append(escapeForScript(dateString)).append("',");
        contentsBuilder.append("'button-title':'").append(
                getContext().getString(RR.string("gree_billing_history_button_title"))).append(
                "'})");
        mWebView.loadUrl(contentsBuilder.toString());
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal.
    private static String escapeForScript(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again; e.g. O'Ne\il becomes O\'Ne\\il.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Parses the stored receipt JSON and looks in its "orders" array for the entry with this
     * orderId. A match counts as the user's order when its developerPayload contains the local
     * user id or cannot be read. When reading it throws, developerPayload is still null inside the
     * catch, so true is returned. Unparseable JSON, a missing "orders" array or an entry without
     * orderId is logged and gives false.
     */
    private boolean isMyOrder(String orderId, String JSONString) {
        if (orderId == null || JSONString == null) {
            return false;
        }
        try {
            JSONObject signedJsonObject = new JSONObject(JSONString);
            JSONArray ordersJSONArray = signedJsonObject.getJSONArray("orders");
            int length = ordersJSONArray.length();
            for (int i = 0; i < length; i++) {
                JSONObject order = ordersJSONArray.getJSONObject(i);
                if (orderId.equals(order.getString("orderId"))) {
                    String developerPayload = null;
                    try {
                        developerPayload = order.getString("developerPayload");
                    } catch (Throwable t) {
                        if (developerPayload == null
                                || developerPayload
                                        .contains(GreePlatform.getLocalUserId())) {
                            return true;
                        }
                        throw t;
                    }
                    if (developerPayload == null
                            || developerPayload.contains(GreePlatform.getLocalUserId())) {
                        return true;
                    }
                }
            }
        } catch (JSONException e) {
            GLog.e(TAG, e.getMessage());
        }
        return false;
    }

    /**
     * Reloads the history page. Does nothing unless the history page is
     * currently displayed.
     */
    public void reloadHistoryPage() {
        // The template is recognised by its cache-directory URL prefix, and reloading it triggers
        // onPageFinished, which refills the list from offset 0.
        if (mWebView.getUrl().startsWith(mCacheDir)) {
            loadHistoryPage();
        }
    }

    protected class OnPurchaseHistoryDialogCommandListener extends OnPopupCommandListener {
        protected OnPurchaseHistoryDialogCommandListener() {
            super();
        }

        @Override
        public void onContactForDeposit(CommandInterface sender, JSONObject json) {
            // Commands without an "id" field are ignored.
            if (json.has(CONTACT_FOR_DEPOSIT_KEY_ID)) {
                mManager.recordData(mPerformData, "contact_start");
                try {
                    inquiry(json.getString(CONTACT_FOR_DEPOSIT_KEY_ID));
                } catch (JSONException e) {
                    GLog.printStackTrace(TAG, e);
                }
            }
        }

        @Override
        public void onSeeMore(CommandInterface sender, JSONObject json) {
            try {
                // A missing or non-integer offset or limit is logged, and no rows are loaded.
                int offset = json.getInt("offset");
                int limit = json.getInt("limit");
                updateList(offset, limit);
            } catch (JSONException e) {
                GLog.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Gson writes the three fields under their own names, giving an object with orderId, json and
     * signature keys.
     */
    private class ReceiptData {
        public String orderId;
        public String json;
        public String signature;

        public ReceiptData(String orderId, String json, String signature) {
            this.orderId = orderId;
            this.json = json;
            this.signature = signature;
        }
    }

    /**
     * Reads the stored receipt JSON and signature for the order and builds the form body
     * rnt_type=<fixed value>&payment_receiptdata=<URL-encoded receipt JSON>. It posts that body to
     * the help URL in this same web view, which navigates away from the template.
     */
    private void inquiry(String orderId) {
        PurchaseDatabase database = new PurchaseDatabase(getContext());
        Cursor cursorJSONRow = database.queryJSONRow(orderId);
        cursorJSONRow.moveToFirst();
        String json = cursorJSONRow.getString(PurchaseDatabase.JSON_INDEX);
        String signature = cursorJSONRow.getString(PurchaseDatabase.SIGNATURE_INDEX);

        cursorJSONRow.close();
        database.close();

        Gson gson = new Gson();
        ReceiptData receiptData = new ReceiptData(orderId, json, signature);
        String receiptDataString = gson.toJson(receiptData);
        String postData = "rnt_type=" + GREE_IAP_RNT_TYPE +
                "&payment_receiptdata=" + URLEncoder.encode(receiptDataString);
        // The encoded body is plain ASCII, so the default charset of getBytes does not change it.
        mWebView.postUrl(BillingUrl.getHelpUrl(), postData.getBytes());
    }

    private class PurchaseHistoryDialogWebViewClient extends PopupDialogWebViewClient {

        /**
         * The "don't resend" message kept from an earlier resubmission prompt.
         */
        private Message mDontResend;

        public PurchaseHistoryDialogWebViewClient(Context context) {
            super(context);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Each load of the template, whether from show(), the back key or reloadHistoryPage,
            // is localized again and refilled from the first ten orders.
            if (url.startsWith(mCacheDir)) {
                setupHistoryPage();
                updateList(0, 10);

                mWebView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected void onDialogClose(String url) {
        }

        @Override
        public void onFormResubmission(WebView view, Message dontResend, Message resend) {
            if (mDontResend != null) {
                mDontResend.sendToTarget();
            } else {
                mDontResend = dontResend;
                if (resend != null) {
                    resend.sendToTarget();
                    mDontResend = null;
                }
            }
        }
    }
}
