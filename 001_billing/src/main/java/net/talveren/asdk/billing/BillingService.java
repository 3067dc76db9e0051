/*
 * Binds to the Market's billing service and keeps the binder in a static field, so every instance
 * shares one connection; on connect it runs the requests that waited for it. onStartCommand
 * handles the three actions BillingReceiver forwards. For a purchase state change it stores the
 * orders as "sending", posts the signed data to the commit URL, and only after success records the
 * final states, confirms the notifications and tells the screen.
 */
package net.talveren.asdk.billing;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;

import java.util.HashMap;
import java.util.Map;

import net.talveren.asdk.billing.BillingReceiver.ResponseCode;
import net.talveren.asdk.billing.request.BillingRequest;
import net.talveren.asdk.billing.request.BillingServiceInvoker;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.vendor.com.google.gson.Gson;
import net.talveren.vendor.com.google.gson.JsonSyntaxException;

import org.apache.http.HeaderIterator;

/**
 * Talks to the Market's billing service, and stores and commits the orders that it reports.
 */
public class BillingService extends Service implements ServiceConnection {
    private static final String TAG = "BillingService";
    private static final String MARKET_BILLING_SERVICE_ACTION =
            "com.android.vending.billing.MarketBillingService.BIND";

    /**
     * Shared by the instance that GreeBilling makes and those that Android starts.
     */
    private static IMarketBillingService sService;

    /**
     * The order state texts, by PurchaseState.
     */
    private static final String[] STATE_TEXTS = {
        "gree_order_state_purchased", "gree_order_state_canceled", "gree_order_state_refunded"
    };

    /**
     * Each ordinal also indexes STATE_TEXTS: PURCHASED 0 gives purchased, CANCELED 1 gives
     * canceled, and REFUNDED 2 gives refunded.
     */
    public enum PurchaseState {
        PURCHASED,
        CANCELED,
        REFUNDED;

        public static PurchaseState valueOf(int index) {
            return values()[index];
        }
    }

    /**
     * The signed data of a PURCHASE_STATE_CHANGED broadcast.
     */
    public static class PurchaseStateChanged {
        public long nonce;
        /**
         * This is an empty array unless the JSON has orders, so the loops over it then do nothing.
         */
        public Order[] orders = new Order[0];

        public static class Order {
            public String notificationId;
            public String orderId;
            public String productId;
            public long purchaseTime;
            public int purchaseState;
            public String developerPayload;
        }
    }

    /**
     * An instance made with new gets a Context here, which gives it getString, bindService and
     * getPackageName.
     */
    public void setContext(Context context) {
        attachBaseContext(context);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind to this service.
        return null;
    }

    public boolean bindToMarketBillingService() {
        try {
            // True means only that the bind started; the binder arrives later in
            // onServiceConnected.
            if (bindService(new Intent(MARKET_BILLING_SERVICE_ACTION)
                    .setPackage("com.android.vending"), this, Context.BIND_AUTO_CREATE)) {
                return true;
            }
            GLog.e(TAG, "could not bind to the Market billing service");
        } catch (SecurityException e) {
            GLog.printStackTrace(TAG, e);
        }
        return false;
    }

    public boolean isConnected() {
        return sService != null;
    }

    public Bundle sendBillingRequest(Bundle request) throws RemoteException {
        // The caller must check isConnected first, as runIfConnected does.
        return sService.sendBillingRequest(request);
    }

    /**
     * The Market's service is let go: requests after this bind again.
     */
    public void unbind() {
        // The field is cleared before unbinding, so isConnected is false at once.
        sService = null;
        try {
            // unbindService throws IllegalArgumentException when this instance is not bound; that
            // case is ignored.
            unbindService(this);
        } catch (IllegalArgumentException e) {
            // Not bound.
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        sService = IMarketBillingService.Stub.asInterface(service);
        // Requests that runRequest queued while the bind was in progress now run with this
        // instance.
        BillingServiceInvoker.runPendingRequests(this);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        sService = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as having no action and does nothing.
        String action = intent == null ? null : intent.getAction();
        if (GreeBilling.ACTION_GET_PURCHASE_INFORMATION.equals(action)) {
            BillingServiceInvoker.getPurchaseInformation(this, startId,
                    new String[] { intent.getStringExtra(GreeBilling.NOTIFICATION_ID) });
        } else if (GreeBilling.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
            purchaseStateChanged(startId, intent.getStringExtra(GreeBilling.INAPP_SIGNED_DATA),
                    intent.getStringExtra(GreeBilling.INAPP_SIGNATURE));
        } else if (GreeBilling.ACTION_RESPONSE_CODE.equals(action)) {
            long requestId = intent.getLongExtra(GreeBilling.INAPP_REQUEST_ID,
                    BillingRequest.BILLING_RESPONSE_INVALID_REQUEST_ID);
            // The request is removed whether it is found or not, so a late or repeated code is
            // dropped. The int becomes a ResponseCode; for example, 0 is RESULT_OK.
            BillingRequest request = BillingServiceInvoker.getSentRequest(requestId);
            if (request != null) {
                request.responseCodeReceived(ResponseCode.valueOf(intent.getIntExtra(
                        GreeBilling.INAPP_RESPONSE_CODE, ResponseCode.RESULT_ERROR.ordinal())));
            }
            BillingServiceInvoker.removeSentRequest(requestId);
        }
        // The service is not restarted with a null intent after being killed.
        return START_NOT_STICKY;
    }

    /**
     * Stores the orders as "sending", then commits the signed data to the payment server. A
     * commit sets each order's final state and confirms the notifications; a failed one leaves
     * the orders in "connection error".
     */
    private void purchaseStateChanged(final int startId, String signedData, String signature) {
        final PurchaseStateChanged changed;
        try {
            // Gson returns null for null or empty input, which is checked next.
            changed = new Gson().fromJson(signedData, PurchaseStateChanged.class);
        } catch (JsonSyntaxException e) {
            GLog.printStackTrace(TAG, e);
            return;
        }
        if (changed == null) {
            return;
        }
        final PurchaseDatabase db = new PurchaseDatabase(this);
        // The signed data and signature are stored once, and each order row refers to them by
        // jsonId.
        long jsonId = db.insertJSON(signedData, signature);
        for (PurchaseStateChanged.Order order : changed.orders) {
            // "sending" is written before the commit, so an order is on record even if no answer
            // ever comes.
            db.insertOrder(order.orderId, order.productId, ProductList.getName(order.productId),
                    getString(RR.string("gree_order_state_sending")), order.purchaseTime, jsonId);
        }

        Map<String, Object> params = new HashMap<String, Object>();
        params.put(GreeBilling.INAPP_SIGNED_DATA, signedData);
        params.put(GreeBilling.INAPP_SIGNATURE, signature);
        // With the sync flag false the answer arrives later, so the database stays open until one
        // of the callbacks closes it.
        new JsonClient().http(BillingUrl.getCommitUrl(), JsonClient.METHOD_POST, params, false,
                new OnResponseCallback<String>() {
            @Override
            public void onSuccess(int status, HeaderIterator headers, String response) {
                for (PurchaseStateChanged.Order order : changed.orders) {
                    db.updatePurchaseState(order.orderId,
                            getString(RR.string(STATE_TEXTS[order.purchaseState])));
                }
                db.close();
                // Notifications are confirmed only after a successful commit, so after a failure
                // the Market has not been told to stop sending them.
                BillingServiceInvoker.confirmNotifications(BillingService.this, startId, changed);
                for (PurchaseStateChanged.Order order : changed.orders) {
                    // Each order gets its own purchaseCompleted, in the array's order.
                    BillingResponseHandler.purchaseCompleted(order.productId,
                            PurchaseState.valueOf(order.purchaseState));
                }
            }

            @Override
            public void onFailure(int status, HeaderIterator headers, String response) {
                for (PurchaseStateChanged.Order order : changed.orders) {
                    db.updatePurchaseState(order.orderId,
                            getString(RR.string("gree_order_state_connection_error")));
                }
                db.close();
                // One connectionError covers all the orders.
                BillingResponseHandler.connectionError();
            }
        });
    }

}
