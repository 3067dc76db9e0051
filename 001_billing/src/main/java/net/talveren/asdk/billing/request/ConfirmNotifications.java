/*
 * Collects the notification ids of the stored orders and sends them to the Market in one
 * CONFIRM_NOTIFICATIONS call.
 */
package net.talveren.asdk.billing.request;

import android.os.Bundle;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import net.talveren.asdk.billing.BillingService;
import net.talveren.asdk.billing.BillingService.PurchaseStateChanged;

/**
 * Tells the Market that the notified orders are stored, so that it stops sending them.
 */
class ConfirmNotifications extends BillingRequest {
    private final PurchaseStateChanged mPurchaseState;

    public ConfirmNotifications(BillingService service, int startId,
                                PurchaseStateChanged purchaseState) {
        super(service, startId);
        mPurchaseState = purchaseState;
    }

    @Override
    protected long run() throws RemoteException {
        List<String> notifyIds = new ArrayList<String>();
        for (PurchaseStateChanged.Order order : mPurchaseState.orders) {
            // Orders without a notificationId are skipped. For example, three orders with one null
            // id send two ids; if no order has an id, an empty array is sent.
            if (order.notificationId != null) {
                notifyIds.add(order.notificationId);
            }
        }
        Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
        request.putStringArray("NOTIFY_IDS", notifyIds.toArray(new String[notifyIds.size()]));
        // The REQUEST_ID is kept for the RESPONSE_CODE that follows; a missing one gives -1, which
        // is not tracked.
        return mService.sendBillingRequest(request).getLong("REQUEST_ID",
                BILLING_RESPONSE_INVALID_REQUEST_ID);
    }
}
