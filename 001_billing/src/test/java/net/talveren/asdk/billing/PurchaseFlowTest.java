/*
 * Drives purchases end to end through PurchaseActivity, the Market billing service and the payment
 * server: clicking the page's purchase link, paying at the market, committing to the server,
 * storing the order and reloading the page. Further tests cover a paid order whose notification
 * was lost, a blocked user, a changed user, an earlier uncompleted order, a server lost
 * mid-purchase and billing unavailable. Helpers read the market's requests, database rows and the
 * latest alert.
 */
package net.talveren.asdk.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.util.Scheme;
import net.talveren.stubs.SignIn;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class PurchaseFlowTest {
    @Rule
    public final Host host = new Host();
    private PurchaseActivity activity;
    private PurchaseDialog dialog;

    private void openPurchaseScreen() throws Exception {
        activity = host.open(PurchaseActivity.class, Host.caller(PurchaseActivity.class));
        // Waits for both the market restore and coin100's name, so buying starts from a fully
        // loaded screen.
        host.settle(() -> host.sent("RESTORE_TRANSACTIONS") && ProductList.getName(Host.PRODUCT) != null);
        dialog = (PurchaseDialog) ShadowDialog.getLatestDialog();
    }

    /** The coin shop page's purchase link, as the WebView hands it to the dialog's client. */
    private boolean clickBuy() {
        WebView webView = dialog.getWebView();
        // true means the dialog's client took the purchase link itself instead of letting the page
        // navigate.
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                Scheme.getAppScheme() + "://purchase?product_id=" + Host.PRODUCT);
    }

    private Bundle purchaseRequest() {
        // The first REQUEST_PURCHASE the market received, or null when none was sent.
        for (Bundle request : host.market.requests) {
            if ("REQUEST_PURCHASE".equals(request.getString("BILLING_REQUEST"))) {
                return request;
            }
        }
        return null;
    }

    private long checkoutRequestId() {
        // Reads request_id from the intent behind the last IntentSender the activity started, -1
        // when absent; pay takes this id.
        return shadowOf(((RoboIntentSender) shadowOf(activity).getLastIntentSenderRequest()
                .intentSender).getPendingIntent()).getSavedIntent().getLongExtra("request_id", -1);
    }

    private String stored(String orderId) {
        Cursor cursor = host.db.queryAllOrderHistoryItem();
        String state = "";
        while (cursor.moveToNext()) {
            // A later match overwrites an earlier one, and an order that is not stored leaves an
            // empty string.
            if (orderId.equals(cursor.getString(PurchaseDatabase.ORDER_ID_INDEX))) {
                state = cursor.getString(PurchaseDatabase.PRODUCT_NAME_INDEX) + ", "
                        + cursor.getString(PurchaseDatabase.STATE_INDEX) + ", "
                        + cursor.getLong(PurchaseDatabase.PURCHASE_TIME_INDEX);
            }
        }
        cursor.close();
        return state;
    }

    private String alertMessage() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // The latest alert may be the progress dialog, a subclass of AlertDialog, which is not
        // treated as a message.
        return alert == null || alert instanceof ProgressDialog ? null
                : shadowOf(alert).getMessage().toString();
    }

    private String text(String name) {
        return host.app.getString(RR.string(name));
    }

    @Test
    public void buyingAProductStoresCommitsAndCompletesIt() throws Exception {
        openPurchaseScreen();
        assertTrue(clickBuy());
        host.settle(() -> purchaseRequest() != null);
        Dialog progress = ShadowDialog.getLatestDialog();
        // A progress dialog is showing while the purchase waits at the market.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        assertEquals(Host.PRODUCT, purchaseRequest().getString("ITEM_ID"));
        // The developer payload carries the caller's user and app ids.
        assertEquals("user_id=1001,app_id=4242", purchaseRequest().getString("DEVELOPER_PAYLOAD"));

        long requestId = checkoutRequestId();
        host.market.pay(requestId);
        // Orders are named "order-" plus the market request id, as the JSON check below confirms.
        String orderId = "order-" + requestId;
        // First waits until the market purchase is confirmed and the server got a commit, then
        // until the activity's result is OK.
        host.settle(() -> host.market.unconfirmed().isEmpty() && !host.server.commits.isEmpty());
        host.settle(() -> shadowOf(activity).getResultCode() == Activity.RESULT_OK);
        assertTrue(host.server.commits.get(0).contains("inapp_signature="));
        Cursor json = host.db.queryJSONRow(orderId);
        json.moveToFirst();
        // Column 1 holds the market's JSON and column 2 its signature, which must not be empty.
        JSONObject order = new JSONObject(json.getString(1)).getJSONArray("orders").getJSONObject(0);
        assertEquals(orderId, order.getString("orderId"));
        // The row holds the product name, Purchased and the purchaseTime taken from that JSON.
        assertEquals("100 coins, Purchased, " + order.getLong("purchaseTime"), stored(orderId));
        assertFalse(json.getString(2).isEmpty());
        json.close();

        // After completion the progress dialog is gone, the page shows the completed URL for
        // coin100, and a broadcast of type GREEApp/Reload with ACTION_SEND has gone out.
        assertFalse(progress.isShowing());
        assertEquals(BillingUrl.getPurchaseCompletedUrl(Host.PRODUCT),
                shadowOf(dialog.getWebView()).getLastLoadedUrl());
        Intent reload = shadowOf(host.app).getBroadcastIntents().stream()
                .filter(i -> "GREEApp/Reload".equals(i.getType())).findFirst().get();
        assertEquals(Intent.ACTION_SEND, reload.getAction());
    }

    @Test
    public void openingAScreenRestoresOrdersTheMarketHoldsAsPaid() throws Exception {
        // A purchase paid while no billing screen ran: its notification was lost.
        Bundle request = new Bundle();
        request.putString("BILLING_REQUEST", "REQUEST_PURCHASE");
        request.putString("ITEM_ID", Host.PRODUCT);
        // Pays straight at the market with no screen open; idling delivers its notification and
        // clearing started services drops the BillingService work it caused.
        host.market.pay(host.market.sendBillingRequest(request).getLong("REQUEST_ID"));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(host.app).clearStartedServices();

        // Opening the history screen alone restores the paid order as order-1, commits it and
        // confirms it at the market.
        host.open(PurchaseHistoryActivity.class, Host.caller(PurchaseHistoryActivity.class));
        host.settle(() -> !host.server.commits.isEmpty()
                && stored("order-1").startsWith("100 coins, Purchased,"));
        assertTrue(host.market.unconfirmed().isEmpty());
    }

    @Test
    public void aBlockedUserGetsTheServersMessage() throws Exception {
        // user_status -1 makes the server refuse the user; its title and message are joined by a
        // newline in the alert.
        host.server.userStatus = new JSONObject().put("user_status", "-1")
                .put("title", "Suspended").put("message", "Contact support.");
        openPurchaseScreen();
        clickBuy();
        host.settle(() -> alertMessage() != null);
        assertEquals("Suspended\nContact support.", alertMessage());
        // No market purchase is requested for a blocked user.
        assertEquals(null, purchaseRequest());
    }

    @Test
    public void anotherSignedInUserIsSentToSignInAgain() throws Exception {
        openPurchaseScreen();
        SignIn.signIn(host.app, "2002");
        clickBuy();
        // The user mismatch is caught without waiting, so the alert is already there when clickBuy
        // returns.
        assertEquals(text("gree_check_user_id_failed_message"), alertMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BillingUrl.getReloginUrl(), shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anUncompletedOrderAsksForHistoryOrContinue() throws Exception {
        // A stored order in the connection-error state counts as uncompleted, so buying first asks
        // the user to confirm.
        host.db.insertOrder("o1", Host.PRODUCT, null, text("gree_order_state_connection_error"), 1, -1);
        openPurchaseScreen();
        clickBuy();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text("gree_confirm_sequential_purchase_message"), alertMessage());
        // Positive opens the purchase history screen; the negative button below continues with the
        // purchase instead.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PurchaseHistoryActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        clickBuy();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.settle(() -> purchaseRequest() != null);
    }

    @Test
    public void anUnreachableServerLeavesTheOrderInConnectionError() throws Exception {
        openPurchaseScreen();
        clickBuy();
        host.settle(() -> purchaseRequest() != null);
        // Stopping the server after the purchase request makes the commit fail once the market has
        // paid.
        host.server.stop();
        host.market.pay(checkoutRequestId());
        host.settle(() -> alertMessage() != null);
        assertEquals(text("gree_alert_connection_error_message"), alertMessage());
        assertTrue(stored("order-" + checkoutRequestId()).startsWith("100 coins, Connection error,"));
        // The market purchase stays unconfirmed, so it can be committed on a later restore.
        assertFalse(host.market.unconfirmed().isEmpty());
    }

    @Test
    public void billingUnavailableShowsTheErrorCode() throws Exception {
        // The market answers the billing-supported check with this code, so the screen cannot go
        // on.
        host.market.billingSupportedCode = BillingReceiver.ResponseCode.RESULT_BILLING_UNAVAILABLE.ordinal();
        host.open(PurchaseActivity.class, Host.caller(PurchaseActivity.class));
        host.settle(() -> alertMessage() != null);
        // The alert joins the market message, the error-code label and the code text 002 expected
        // for this result.
        assertEquals(text("gree_cannot_connect_market_message")
                + text("gree_cannot_connect_market_error_code") + "002", alertMessage());
    }
}
