/*
 * Binds an activity to a BillingService and forwards support checks and purchase requests to
 * BillingServiceInvoker. The constructor does the start-up work: a support check when hosted by
 * PurchaseActivity, then a product list refresh and a restore of earlier transactions. destroy
 * unbinds the service and drops the activity.
 */
package net.talveren.asdk.billing;

import android.app.Activity;

import net.talveren.asdk.billing.request.BillingServiceInvoker;

class GreeBilling {
    /**
     * Intent action names and extra keys for the billing broadcasts and requests.
     */
    static final String ACTION_CONFIRM_NOTIFICATIONS =
        "net.talveren.asdk.billing.CONFIRM_NOTIFICATIONS";
    static final String ACTION_GET_PURCHASE_INFORMATION =
        "net.talveren.asdk.billing.GET_PURCHASE_INFORMATION";
    static final String ACTION_RESTORE_TRANSACTIONS =
        "net.talveren.asdk.billing.RESTORE_TRANSACTIONS";

    static final String ACTION_IN_APP_NOTIFY = "com.android.vending.billing.IN_APP_NOTIFY";
    static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
    static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";

    static final String NOTIFICATION_ID = "notification_id";
    static final String INAPP_SIGNED_DATA = "inapp_signed_data";
    static final String INAPP_SIGNATURE = "inapp_signature";
    static final String INAPP_REQUEST_ID = "request_id";
    static final String INAPP_RESPONSE_CODE = "response_code";

    private Activity mActivity;
    private BillingService mService;

    public GreeBilling(Activity activity) {
        mActivity = activity;
        mService = new BillingService();
        mService.setContext(activity);
        // When billing is unsupported, an alert is shown and the constructor returns early, so
        // neither the product list refresh nor the restore runs.
        if (mActivity instanceof PurchaseActivity) {
            if (!BillingServiceInvoker.checkBillingSupported(mService)) {
                ((PurchaseActivity) mActivity).showBillingUnsupportedAlertDialog();
                return;
            }
        }
        //Update product list
        ProductList.requestUntilSuccess();
        //Restore earlier transactions
        BillingServiceInvoker.restoreTransactions(mService);
    }

    public void destroy() {
        mService.unbind();
        mActivity = null;
    }

    boolean checkBillingSupported() {
        return BillingServiceInvoker.checkBillingSupported(mService);
    }

    /**
     * The purchase carries the caller's user and app ids as its developer payload.
     */
    boolean requestPurchase(String productId) {
        return BillingServiceInvoker.requestPurchase(mService, mActivity, productId,
                CallerInfo.getDeveloperPayload());
    }
}
