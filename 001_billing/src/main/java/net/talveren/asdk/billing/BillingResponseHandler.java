/*
 * Sends billing events from any thread to the one registered PurchaseObserver. Each event is
 * posted to the main looper, and the observer is read when the post runs, not when it is made.
 */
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
    /**
     * Only one observer is held; register replaces the previous one.
     */
    private static PurchaseActivity.PurchaseObserver sObserver;
    /**
     * Because the handler is bound to the main looper, every delivery runs on the main thread,
     * whatever thread called.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());

    private interface Delivery {
        void to(PurchaseActivity.PurchaseObserver observer);
    }

    private static void deliver(final Delivery delivery) {
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                // An event posted before unregister but run after it is dropped. An observer
                // registered between the post and the run receives it.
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
        deliver(new Delivery() {
            @Override
            public void to(PurchaseActivity.PurchaseObserver observer) {
                observer.onRequestPurchaseStarted();
            }
        });
    }

    static void abortPurchaseRequest() {
        deliver(new Delivery() {
            @Override
            public void to(PurchaseActivity.PurchaseObserver observer) {
                observer.onRequestPurchaseAborted();
            }
        });
    }

    public static void checkBillingSupportedResponse(final ResponseCode code) {
        deliver(new Delivery() {
            @Override
            public void to(PurchaseActivity.PurchaseObserver observer) {
                observer.onBillingSupported(code);
            }
        });
    }

    /**
     * BillingService calls this once for each order after a successful commit.
     */
    static void purchaseCompleted(final String productId, final PurchaseState state) {
        deliver(new Delivery() {
            @Override
            public void to(PurchaseActivity.PurchaseObserver observer) {
                observer.onRequestPurchaseCompleted(productId, state);
            }
        });
    }

    static void connectionError() {
        deliver(new Delivery() {
            @Override
            public void to(PurchaseActivity.PurchaseObserver observer) {
                observer.onConnectionError();
            }
        });
    }

    public static void systemError() {
        deliver(new Delivery() {
            @Override
            public void to(PurchaseActivity.PurchaseObserver observer) {
                observer.onSystemError();
            }
        });
    }
}
