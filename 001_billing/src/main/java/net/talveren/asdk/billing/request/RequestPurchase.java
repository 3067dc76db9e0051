/*
 * Sends a REQUEST_PURCHASE bundle for one item, with the developer payload when one is given, and
 * launches the returned purchase intent from the calling activity. The activity's
 * startIntentSender is looked up by reflection at construction. When it is found the intent starts
 * through it, and otherwise through PendingIntent.send. run() yields the response's request id, or
 * the invalid id when no purchase intent comes back, and responseCodeReceived only logs the
 * outcome.
 */
package net.talveren.asdk.billing.request;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;

import java.lang.reflect.Method;

import net.talveren.asdk.billing.BillingReceiver;
import net.talveren.asdk.billing.BillingService;
import net.talveren.asdk.core.GLog;

/**
 * The request to purchase an item on behalf of the user.
 */
class RequestPurchase extends BillingRequest {
    private static final String TAG = RequestPurchase.class.getSimpleName();

    private String mProductId;
    private String mDeveloperPayload;
    private Activity mActivity;
    /**
     * Null when the reflective lookup fails, which selects the PendingIntent.send path.
     */
    private Method mStartIntentSender = null;

    public RequestPurchase(BillingService service, Activity activity, String itemId, String developerPayload) {
        // Start id -1 never raises maxStartId in BillingServiceInvoker.runPendingRequests, so
        // running a purchase alone does not stop the service.
        super(service, -1);
        mActivity = activity;
        mProductId = itemId;
        mDeveloperPayload = developerPayload;
        initCompatibilityLayer();
    }

    /**
     * Uses reflection to get a startIntentSender call on an {@link Activity}.
     * If the method is not available, purchases fall back to
     * {@link PendingIntent#send}.
     */
    private void initCompatibilityLayer() {
        try {
            // getMethod finds only public methods, inherited ones included, with exactly these
            // five parameter types.
            mStartIntentSender = mActivity.getClass().getMethod("startIntentSender", IntentSender.class, Intent.class, int.class, int.class, int.class);
        } catch (SecurityException e) {
            mStartIntentSender = null;
        } catch (NoSuchMethodException e) {
            mStartIntentSender = null;
        }
    }

    @Override
    protected long run() throws RemoteException {
        Bundle request = makeRequestBundle("REQUEST_PURCHASE");
        request.putString("ITEM_ID", mProductId);
        // The payload key is left out entirely when no payload is given.
        if (mDeveloperPayload != null) {
            request.putString("DEVELOPER_PAYLOAD", mDeveloperPayload);
        }
        Bundle response = mService.sendBillingRequest(request);
        PendingIntent pendingIntent = (PendingIntent) response.getParcelable("PURCHASE_INTENT");
        // Without a purchase intent nothing is launched, and the invalid id is returned instead of
        // the response's request id.
        if (pendingIntent == null) {
            GLog.e(TAG, "Error with requestPurchase");
            return BILLING_RESPONSE_INVALID_REQUEST_ID;
        }
        startIntentSender(pendingIntent);
        // Falls back to the invalid id when the response has no REQUEST_ID.
        return response.getLong("REQUEST_ID",
                BILLING_RESPONSE_INVALID_REQUEST_ID);
    }

    private void startIntentSender(PendingIntent pendingIntent) {
        if (mStartIntentSender != null) {
            // Starts the checkout page through the activity so that it is on
            // the application's activity stack.
            try {
                // invoke takes Object arguments, so the three int parameters are boxed; zeros give
                // no fill-in flags and no extra flags. A failure is only logged, so run() still
                // returns the request id.
                mStartIntentSender.invoke(mActivity, pendingIntent.getIntentSender(),
                        new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
            } catch (Exception e) {
                GLog.e(TAG, "error starting activity" + e);
            }
        } else {
            try {
                // Sends with the activity as context and an empty fill-in intent; a cancelled
                // intent is only logged.
                pendingIntent.send(mActivity, 0 /* code */, new Intent());
            } catch (PendingIntent.CanceledException e) {
                GLog.e(TAG, "error starting activity" + e);
            }
        }
    }

    @Override
    public void responseCodeReceived(BillingReceiver.ResponseCode responseCode) {
        GLog.d(TAG, mProductId + ": " + responseCode);
        // Only logs the outcome.
        if (responseCode == BillingReceiver.ResponseCode.RESULT_OK) {
            GLog.d(TAG, "purchase was successfully sent to server");
        } else if (responseCode == BillingReceiver.ResponseCode.RESULT_USER_CANCELED) {
            GLog.d(TAG, "user canceled purchase");
        } else {
            GLog.d(TAG, "purchase failed");
        }
    }
}
