/*
 * Base of every Market billing call. A subclass's run sends a Bundle and returns the request id.
 * runRequest runs the call now if connected, otherwise binds and queues it. Ids of 0 or more are
 * recorded so that BillingService can match the later RESPONSE_CODE to the request.
 */
package net.talveren.asdk.billing.request;

import android.os.Bundle;
import android.os.RemoteException;

import net.talveren.asdk.billing.BillingReceiver;
import net.talveren.asdk.billing.BillingResponseHandler;
import net.talveren.asdk.billing.BillingService;
import net.talveren.asdk.core.GLog;

/**
 * A request to the Market's billing service. It runs at once when the service is connected,
 * else it waits in BillingServiceInvoker's queue until the connection is made.
 */
public abstract class BillingRequest {
    private static final String TAG = BillingRequest.class.getSimpleName();
    /**
     * Subclasses return -1 when no RESPONSE_CODE will follow.
     */
    public static final long BILLING_RESPONSE_INVALID_REQUEST_ID = -1;

    protected BillingService mService;
    /**
     * This is the onStartCommand start id; requests not started by an intent use -1.
     */
    private final int mStartId;

    public BillingRequest(BillingService service, int startId) {
        mService = service;
        mStartId = startId;
    }

    public int getStartId() {
        return mStartId;
    }

    /**
     * False only when the request could neither run nor bind to the service.
     */
    public boolean runRequest() {
        if (runIfConnected()) {
            return true;
        }
        // The request is queued to run from onServiceConnected, and true is returned even though
        // it has not run yet.
        if (mService.bindToMarketBillingService()) {
            BillingServiceInvoker.addPendingRequest(this);
            return true;
        }
        return false;
    }

    /**
     * A request id of 0 or more is kept until its RESPONSE_CODE arrives.
     */
    public boolean runIfConnected() {
        if (!mService.isConnected()) {
            return false;
        }
        try {
            long requestId = run();
            // Negative ids, such as -1 from CheckBillingSupported or a missing REQUEST_ID, are not
            // recorded.
            if (requestId >= 0) {
                BillingServiceInvoker.putSentRequest(requestId, this);
            }
            return true;
        } catch (RemoteException e) {
            // A RemoteException is reported to the screen as a system error, and false is
            // returned.
            GLog.printStackTrace(TAG, e);
            BillingResponseHandler.systemError();
        }
        return false;
    }

    protected abstract long run() throws RemoteException;

    protected Bundle makeRequestBundle(String method) {
        Bundle request = new Bundle();
        request.putString("BILLING_REQUEST", method);
        // Every request carries API_VERSION 1 and the app's package name.
        request.putInt("API_VERSION", 1);
        request.putString("PACKAGE_NAME", mService.getPackageName());
        return request;
    }

    /**
     * The default only logs; subclasses can override it.
     */
    public void responseCodeReceived(BillingReceiver.ResponseCode responseCode) {
        GLog.d(TAG, getClass().getSimpleName() + ": " + responseCode);
    }
}
