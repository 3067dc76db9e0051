package net.talveren.asdk.billing;

import android.os.Handler;
import android.os.Looper;

import net.talveren.asdk.billing.BillingReceiver.ResponseCode;
import net.talveren.asdk.billing.BillingService.PurchaseState;

/**
 * Brings billing results to the registered purchase screen, on the main thread. Nothing is
 * delivered while no observer is registered.
 */
public class BillingResponseHandler {
    private static PurchaseActivity.PurchaseObserver sObserver;
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    private interface Delivery {
        void to(PurchaseActivity.PurchaseObserver observer);
    }

    private static void deliver(final Delivery delivery) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                if (sObserver != null) {
                    delivery.to(sObserver);
                }
            }
        });
    }

    static void register(PurchaseActivity.PurchaseObserver observer) {
        sObserver = observer;
    }

    static void unregister() {
        sObserver = null;
    }

    static void startPurchaseRequest() {
        deliver(observer -> observer.onRequestPurchaseStarted());
    }

    static void abortPurchaseRequest() {
        deliver(observer -> observer.onRequestPurchaseAborted());
    }

    public static void checkBillingSupportedResponse(ResponseCode code) {
        deliver(observer -> observer.onBillingSupported(code));
    }

    static void purchaseCompleted(String productId, PurchaseState state) {
        deliver(observer -> observer.onRequestPurchaseCompleted(productId, state));
    }

    static void connectionError() {
        deliver(observer -> observer.onConnectionError());
    }

    public static void systemError() {
        deliver(observer -> observer.onSystemError());
    }
}
