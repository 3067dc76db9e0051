/*
 * Asks for all paid orders with a new random nonce; this class also holds the SecureRandom that
 * GetPurchaseInformation uses.
 */
package net.talveren.asdk.billing.request;

import android.os.Bundle;
import android.os.RemoteException;

import java.security.SecureRandom;

import net.talveren.asdk.billing.BillingService;

/**
 * Asks the Market for the orders it holds as paid; they come back as PURCHASE_STATE_CHANGED.
 */
class RestoreTransactions extends BillingRequest {
    static final SecureRandom RANDOM = new SecureRandom();

    public RestoreTransactions(BillingService service) {
        // The start id is -1 because this request is not tied to a service start.
        super(service, -1);
    }

    @Override
    protected long run() throws RemoteException {
        Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS");
        // Each request gets its own nonce from the shared SecureRandom.
        request.putLong("NONCE", RANDOM.nextLong());
        return mService.sendBillingRequest(request).getLong("REQUEST_ID",
                BILLING_RESPONSE_INVALID_REQUEST_ID);
    }
}
