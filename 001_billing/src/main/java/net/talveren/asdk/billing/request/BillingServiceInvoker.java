/*
 * Keeps two static collections of billing requests. Pending requests wait in FIFO order until
 * runPendingRequests can run them on a connected service, and sent requests are kept by request id
 * so later responses can be matched back to them. The factory methods each build one request type
 * and run it at once through runRequest.
 */
package net.talveren.asdk.billing.request;

import android.app.Activity;

import java.util.HashMap;
import java.util.LinkedList;

import net.talveren.asdk.billing.BillingService;
import net.talveren.asdk.core.GLog;

public class BillingServiceInvoker {
    private static final String TAG = BillingServiceInvoker.class.getSimpleName();

    /**
     * Head of the queue is the oldest request; runPendingRequests peeks it and removes it only
     * after it has run.
     */
    static LinkedList<BillingRequest> sPendingRequests = new LinkedList<BillingRequest>();
    static HashMap<Long, BillingRequest> sSentRequests = new HashMap<Long, BillingRequest>();

    public static void addPendingRequest(BillingRequest request) {
        sPendingRequests.add(request);
    }

    public static BillingRequest peekOfPendingRequests() {
        return sPendingRequests.peek();
    }

    public static void removePendingRequests() {
        // LinkedList.remove() throws NoSuchElementException on an empty queue, so callers peek
        // first.
        sPendingRequests.remove();
    }

    public static void putSentRequest(long requestId, BillingRequest request) {
        sSentRequests.put(Long.valueOf(requestId), request);
    }

    public static BillingRequest getSentRequest(long requestId) {
        // The long id is boxed to Long here as in putSentRequest, so lookups and removals match
        // stored keys.
        return sSentRequests.get(requestId);
    }

    public static void removeSentRequest(long requestId) {
        sSentRequests.remove(requestId);
    }

    /**
     * Runs queued requests from the head. The first that cannot run stays queued with everything
     * behind it, a bind to the billing service is started, and the method returns without
     * stopping. Otherwise the highest start id among the run requests goes to stopSelf. Example:
     * requests with start ids 3, -1 and 5 give stopSelf(5); if only -1 ids ran, maxStartId stays
     * -1 and nothing is stopped.
     */
    public static void runPendingRequests(BillingService service) {
        int maxStartId = -1;
        BillingRequest request;
        while ((request = peekOfPendingRequests()) != null) {
            if (request.runIfConnected()) {
                removePendingRequests();
                if (maxStartId < request.getStartId()) {
                    maxStartId = request.getStartId();
                }
            } else {
                service.bindToMarketBillingService();
                return;
            }
        }
        if (maxStartId >= 0) {
            GLog.d(TAG, "stopping service, startId: " + maxStartId);
            service.stopSelf(maxStartId);
        }
    }

    public static boolean checkBillingSupported(BillingService service) {
        return new CheckBillingSupported(service).runRequest();

    }

    public static boolean requestPurchase(BillingService service, Activity activity, String productId, String developerPayload) {
        return new RequestPurchase(service, activity, productId, developerPayload).runRequest();
    }

    public static boolean restoreTransactions(BillingService service) {
        return new RestoreTransactions(service).runRequest();
    }

    public static boolean confirmNotifications(BillingService service, int startId, BillingService.PurchaseStateChanged purchaseState) {
        return new ConfirmNotifications(service, startId, purchaseState).runRequest();

    }

    public static boolean getPurchaseInformation(BillingService service, int startId, String[] notifyIds) {
        return new GetPurchaseInformation(service, startId, notifyIds).runRequest();
    }
}
