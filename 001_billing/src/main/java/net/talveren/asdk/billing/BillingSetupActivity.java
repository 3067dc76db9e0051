/*
 * Sends the user to the relogin page and closes the billing screen that asked for it.
 */
package net.talveren.asdk.billing;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Sends the user to sign in again.
 */
class BillingSetupActivity {
    /**
     * Opens the relogin page and closes the billing screen.
     */
    static void relogin(Activity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(BillingUrl.getReloginUrl())));
        // Finishing removes the billing screen, so back does not return to it.
        activity.finish();
    }
}
