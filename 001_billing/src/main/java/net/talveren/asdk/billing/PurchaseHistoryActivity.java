/*
 * Hosts the purchase history dialog for the lifetime of the activity. When started from outside,
 * setup first reads caller info from the intent and creates the billing helper; launch starts it
 * from inside the SDK with a flag that skips both steps. The dialog is shown as soon as billing
 * resources are ready, or after a progress dialog while they download, and dismissing it finishes
 * the activity. While alive, the activity listens to ProductList: each update fills in missing
 * product names in the database and then reloads the dialog's page.
 */
package net.talveren.asdk.billing;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import net.talveren.asdk.core.ui.ProgressDialog;

public class PurchaseHistoryActivity extends AbstractAuthorizeActivity
                                     implements ProductList.UpdateListener {

    private static final String KEY_IS_INSIDE_CALL = "isInsideCall";
    private static final int PURCHASE_HISTORY_DIALOG_ID = 1;

    private PurchaseHistoryDialog mHistoryDialog;
    private ProgressDialog mProgressDialog;

    @Override
    protected boolean setup() {
        // Inside calls skip intent parsing and billing creation; mGreeBilling is inherited.
        if (!getIntent().getBooleanExtra(KEY_IS_INSIDE_CALL, false)) {
            if (!CallerInfo.initialize(getIntent())) {
                CallerInfo.showIntentError(this,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                // Returning false stops startup; the error dialog's button finishes the activity.
                return false;
            }

            mGreeBilling = new GreeBilling(this);
        }
        ProductList.addListener(this);
        return true;
    }

    @Override
    protected void start() {
        if (BillingResource.getInstance().isReady()) {
            showDialog(PURCHASE_HISTORY_DIALOG_ID);
        } else {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.init(null, null, true);
            mProgressDialog.show();

            BillingResource.getInstance().addResourceDownloadListener(
                    new BillingResource.ResourceDownloadListener() {
                        @Override
                        public void onComplete() {
                            // The listener removes itself, so it acts on the first completion
                            // only.
                            BillingResource.getInstance().removeResourceDownloadListener(this);
                            // The completion callback posts its dialog work to the UI thread with
                            // runOnUiThread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mProgressDialog.dismiss();
                                    showDialog(PURCHASE_HISTORY_DIALOG_ID);
                                }
                            });
                        }
                    });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ProductList.removeListener(this);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Any other id returns whatever mHistoryDialog currently holds, which may be null.
        switch(id) {
        case PURCHASE_HISTORY_DIALOG_ID:
            mHistoryDialog = new PurchaseHistoryDialog(this);
            mHistoryDialog.setTitleType(2);
            mHistoryDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // Closing the history dialog also finishes this activity.
                    finish();
                }
            });
            break;
        }
        return mHistoryDialog;
    }

    /**
     * Sets KEY_IS_INSIDE_CALL so that setup skips the caller-info check for launches from within
     * the SDK.
     */
    static void launch(Context context) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(KEY_IS_INSIDE_CALL, true);
        context.startActivity(new Intent().setClass(context, PurchaseHistoryActivity.class)
                .putExtras(bundle));
    }

    @Override
    public void onUpdate() {
        // The database update runs on the calling thread; only the page reload is posted to the UI
        // thread.
        PurchaseDatabase db = new PurchaseDatabase(this);
        db.updateProductNames();
        db.close();
        // The dialog is created only once the resources are ready, so an update that arrives
        // earlier just writes the names to the database.
        if (mHistoryDialog != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mHistoryDialog.reloadHistoryPage();
                }
            });
        }
    }
}
