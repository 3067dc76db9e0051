/*
 * Fetches the orders behind the given notification ids, with a new random nonce on each request.
 */
package net.talveren.asdk.billing.request;

import android.os.Bundle;
import android.os.RemoteException;

import net.talveren.asdk.billing.BillingService;

/**
 * Asks the Market for the orders of the notifications; they come back as PURCHASE_STATE_CHANGED.
 */
class GetPurchaseInformation extends BillingRequest {
    private final String[] mNotifyIds;

    public GetPurchaseInformation(BillingService service, int startId, String[] notifyIds) {
        super(service, startId);
        mNotifyIds = notifyIds;
    }

    @Override
    protected long run() throws RemoteException {
        Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
        // The nonce comes from the SecureRandom that RestoreTransactions holds.
        request.putLong("NONCE", RestoreTransactions.RANDOM.nextLong());
        request.putStringArray("NOTIFY_IDS", mNotifyIds);
        // A missing REQUEST_ID gives -1, and such a request is not tracked.
        return mService.sendBillingRequest(request).getLong("REQUEST_ID",
                BILLING_RESPONSE_INVALID_REQUEST_ID);
    }
}
