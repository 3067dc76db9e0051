/*
 * Runs the purchase flow. setup reads the caller's ids from the intent, start creates GreeBilling
 * and shows the purchase dialog, and the inner PurchaseObserver turns billing responses into
 * progress and alert dialogs. The observer is registered with BillingResponseHandler only between
 * onStart and onStop. Dismissing the purchase dialog finishes the activity, as does confirming any
 * error alert except the connection one. A completed, non-refunded purchase sets RESULT_OK and
 * loads the completion page inside the dialog.
 */
package net.talveren.asdk.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;

import net.talveren.asdk.billing.BillingReceiver.ResponseCode;
import net.talveren.asdk.billing.BillingService.PurchaseState;
import net.talveren.asdk.core.RR;

public class PurchaseActivity extends AbstractAuthorizeActivity {
    private static final int PURCHASE_DIALOG_ID = 0;

    private PurchaseDialog mDialog;
    private PurchaseObserver mObserver;
    /**
     * Set by the first system error so repeated errors do not stack alerts; nothing in this class
     * clears it.
     */
    private boolean mIsShowingSystemError = false;

    @Override
    protected boolean setup() {
        // A missing user or app id shows a system error whose OK button finishes the activity;
        // returning false reports the failed setup.
        if (!CallerInfo.initialize(getIntent())) {
            CallerInfo.showIntentError(this, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }});
            return false;
        }
        mObserver = new PurchaseObserver();
        return true;
    }

    @Override
    protected void start() {
        // GreeBilling's constructor may already show the billing-unsupported alert; the purchase
        // dialog is shown either way.
        mGreeBilling = new GreeBilling(this);
        showDialog(PURCHASE_DIALOG_ID);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with unregister in onStop, so the observer is attached only while the activity is
        // started.
        BillingResponseHandler.register(mObserver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        BillingResponseHandler.unregister();
    }

    @Override
    protected void onDestroy() {
        // Guards against start not having created the billing object.
        if (mGreeBilling != null) {
            mGreeBilling.destroy();
        }
        // Dismisses a progress dialog that is still open so it does not outlive the activity.
        if (mObserver != null) {
            mObserver.onRequestPurchaseAborted();
        }
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
        case PURCHASE_DIALOG_ID:
            mDialog = new PurchaseDialog(PurchaseActivity.this);
            mDialog.setTitleType(0);

            // Closing the purchase dialog in any way ends the activity.
            mDialog.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finish();
                }
            });
            break;
        }
        return mDialog;
    }

    GreeBilling getGreeBilling() {
        return mGreeBilling;
    }

    void showAlertDialog(int iconId, int titleId, int messageId, OnClickListener listener) {
        showAlertDialog(iconId, titleId, getString(messageId), listener);
    }

    void showAlertDialog(int iconId, int titleId, String message, OnClickListener listener) {
        new AlertDialog.Builder(this)
                .setIcon(iconId)
                .setTitle(getString(titleId))
                .setMessage(message)
                .setPositiveButton(getString(android.R.string.ok), listener)
                .setCancelable(false)
                .create()
                .show();
    }

    void showBillingUnsupportedAlertDialog() {
        showAlertDialog(android.R.drawable.ic_dialog_alert,
                RR.string("gree_alert_error_title"),
                RR.string("gree_billing_not_supported_message"),
                new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }});
    }

    private void loadPurchaseCompletedPage(String productId) {
        mDialog.loadUrl(BillingUrl.getPurchaseCompletedUrl(productId));
    }

    /**
     * Reacts to billing responses; alerts are posted with runOnUiThread rather than shown
     * directly.
     */
    class PurchaseObserver {
        private ProgressDialog mProgressDialog;

        /**
         * RESULT_OK needs no action. Any other code shows an alert ending in an error code suffix,
         * and its OK button finishes the activity.
         */
        public void onBillingSupported(final ResponseCode code) {
            if (code == ResponseCode.RESULT_OK) {
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showAlertDialog(android.R.drawable.ic_dialog_alert,
                            RR.string("gree_alert_error_title"),
                            getString(RR.string("gree_cannot_connect_market_message"))
                                    + getErrorCodeString(code),
                            new OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }});
                }});
        }

        /**
         * Appends 002, 003 or 004 to the localized prefix for the unavailable, error and
         * developer-error codes; any other code gets the prefix alone.
         */
        private String getErrorCodeString(ResponseCode code) {
            String codeString = getString(RR.string("gree_cannot_connect_market_error_code"));
            if (code == ResponseCode.RESULT_BILLING_UNAVAILABLE) {
                codeString += "002";
            } else if (code == ResponseCode.RESULT_ERROR) {
                codeString += "003";
            } else if (code == ResponseCode.RESULT_DEVELOPER_ERROR) {
                codeString += "004";
            }
            return codeString;
        }

        /**
         * Whether a progress dialog existed is read before dismissing it, because dismissal nulls
         * the field. The connection alert is shown only in that case, and its OK button leaves the
         * activity open.
         */
        public void onConnectionError() {
            boolean existProgressDialog = mProgressDialog != null;
            dismissProgressDialog();
            if (existProgressDialog) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showAlertDialog(android.R.drawable.ic_dialog_alert,
                                RR.string("gree_alert_error_title"),
                                RR.string("gree_alert_connection_error_message"),
                                null);
                    }});
            }
        }

        public void onRequestPurchaseStarted() {
            launchProgressDialog();
        }

        /**
         * A refund only closes the progress dialog. Otherwise the result is set, the completion
         * page for productId is loaded, and a SEND broadcast with the reload type is sent.
         */
        public void onRequestPurchaseCompleted(String productId, PurchaseState state) {
            dismissProgressDialog();
            if (state != PurchaseState.REFUNDED) {
                setResult(Activity.RESULT_OK);
                loadPurchaseCompletedPage(productId);
                sendBroadcast(new Intent("android.intent.action.SEND").setType("GREEApp/Reload"));
            }
        }

        public void onRequestPurchaseAborted() {
            dismissProgressDialog();
        }

        /**
         * Creates at most one progress dialog; starting again while one is showing does nothing.
         */
        private void launchProgressDialog() {
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(PurchaseActivity.this);
                mProgressDialog.setMessage(getString(RR.string("gree_billing_progress_message")));
                mProgressDialog.show();
            }
        }

        /**
         * Nulls the field after dismissing so that repeated calls do nothing and
         * launchProgressDialog can create a fresh dialog.
         */
        private void dismissProgressDialog() {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
        }

        /**
         * The progress dialog is dismissed every time, but the alert appears only once per
         * activity because the flag stays set.
         */
        public void onSystemError() {
            dismissProgressDialog();
            if (mIsShowingSystemError) {
                return;
            }
            mIsShowingSystemError = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showAlertDialog(android.R.drawable.ic_dialog_alert,
                            RR.string("gree_alert_error_title"),
                            RR.string("gree_alert_system_error_message"),
                            new OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }});
                }});
        }
    }
}
