/*
 * Checks billing support with a single call whose answer is in the returned Bundle.
 */
package net.talveren.asdk.billing.request;

import android.os.Bundle;
import android.os.RemoteException;

import net.talveren.asdk.billing.BillingReceiver.ResponseCode;
import net.talveren.asdk.billing.BillingResponseHandler;
import net.talveren.asdk.billing.BillingService;

/**
 * Asks whether the Market supports billing; the answer goes to onBillingSupported.
 */
class CheckBillingSupported extends BillingRequest {
    public CheckBillingSupported(BillingService service) {
        // The start id is -1 because this request is not tied to a service start.
        super(service, -1);
    }

    @Override
    protected long run() throws RemoteException {
        Bundle response = mService.sendBillingRequest(makeRequestBundle("CHECK_BILLING_SUPPORTED"));
        // The answer is delivered right here, so -1 is returned and nothing waits for a
        // RESPONSE_CODE. A missing RESPONSE_CODE becomes RESULT_ERROR.
        BillingResponseHandler.checkBillingSupportedResponse(ResponseCode.valueOf(
                response.getInt("RESPONSE_CODE", ResponseCode.RESULT_ERROR.ordinal())));
        return BILLING_RESPONSE_INVALID_REQUEST_ID;
    }
}
