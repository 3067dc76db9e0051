// Stand-in for the carrier purchase SDK's listener interface, which no registry serves: the
// methods that pay.activity.IAPListener implements.
package mm.purchasesdk;

import java.util.HashMap;

public interface OnPurchaseListener {
    void onAfterApply();

    void onAfterDownload();

    void onBeforeApply();

    void onBeforeDownload();

    void onInitFinish(int code);

    void onBillingFinish(int code, HashMap arg1);

    void onQueryFinish(int code, HashMap arg1);

    void onUnsubscribeFinish(int code);
}
