/*
 * Turns the Market's three billing broadcasts into BillingService start intents, copying the
 * needed extras. Any other action is dropped. The enum maps the Market's numeric response codes to
 * names.
 */
package net.talveren.asdk.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.talveren.asdk.billing.request.BillingRequest;

/**
 * Receives the Market's billing broadcasts and hands each to BillingService.
 */
public class BillingReceiver extends BroadcastReceiver {
    /**
     * Each position is the number the Market sends, so RESULT_OK is 0 and RESULT_ERROR is 6.
     * Reordering the values changes their meaning.
     */
    public enum ResponseCode {
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE,
        RESULT_BILLING_UNAVAILABLE,
        RESULT_ITEM_UNAVAILABLE,
        RESULT_DEVELOPER_ERROR,
        RESULT_ERROR;

        /**
         * A code outside the known ones is RESULT_ERROR.
         */
        public static ResponseCode valueOf(int index) {
            ResponseCode[] values = values();
            // For example, -1 or 7 gives RESULT_ERROR, and 2 gives RESULT_SERVICE_UNAVAILABLE.
            if (index < 0 || index >= values.length) {
                return RESULT_ERROR;
            }
            return values[index];
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Intent service = new Intent().setClass(context, BillingService.class);
        if (GreeBilling.ACTION_IN_APP_NOTIFY.equals(action)) {
            // A notification only carries an id, so the service is asked to fetch that order's
            // information.
            service.setAction(GreeBilling.ACTION_GET_PURCHASE_INFORMATION)
                    .putExtra(GreeBilling.NOTIFICATION_ID,
                            intent.getStringExtra(GreeBilling.NOTIFICATION_ID));
        } else if (GreeBilling.ACTION_PURCHASE_STATE_CHANGED.equals(action)) {
            service.setAction(action)
                    .putExtra(GreeBilling.INAPP_SIGNED_DATA,
                            intent.getStringExtra(GreeBilling.INAPP_SIGNED_DATA))
                    .putExtra(GreeBilling.INAPP_SIGNATURE,
                            intent.getStringExtra(GreeBilling.INAPP_SIGNATURE));
        } else if (GreeBilling.ACTION_RESPONSE_CODE.equals(action)) {
            // Missing extras become request id -1 and the ordinal of RESULT_ERROR (6), so the
            // service reads a missing code as an error.
            service.setAction(action)
                    .putExtra(GreeBilling.INAPP_REQUEST_ID,
                            intent.getLongExtra(GreeBilling.INAPP_REQUEST_ID,
                                    BillingRequest.BILLING_RESPONSE_INVALID_REQUEST_ID))
                    .putExtra(GreeBilling.INAPP_RESPONSE_CODE,
                            intent.getIntExtra(GreeBilling.INAPP_RESPONSE_CODE,
                                    ResponseCode.RESULT_ERROR.ordinal()));
        } else {
            // Unknown actions start no service.
            return;
        }
        context.startService(service);
    }
}
