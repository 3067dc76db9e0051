/*
 * Checks how PurchaseActivity starts: with the caller extras it shows a PurchaseDialog loading the
 * coin-shop page for app 4242, without extras it shows an error alert whose OK finishes it, and
 * without an access token it sends the user to sign in again. RecordingWebView shadows WebView so
 * the loaded URL can be read back.
 */
package net.talveren.asdk.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import net.talveren.asdk.core.auth.Authorizer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class PurchaseActivityTest {
    @Rule
    public final Host host = new Host();

    @Test
    public void opensTheCoinShop() throws Exception {
        host.open(PurchaseActivity.class, Host.caller(PurchaseActivity.class));
        // Waits until the screen has asked the market for RESTORE_TRANSACTIONS before looking at
        // the dialog.
        host.settle(() -> host.sent("RESTORE_TRANSACTIONS"));
        PurchaseDialog dialog = (PurchaseDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("http://payment-sb.talveren.net/?mode=top&course=coin_once&src_app_id=4242",
                shadowOf(dialog.getWebView()).getLastLoadedUrl());
    }

    @Test
    public void missingExtrasShowTheErrorAlertWhoseOkFinishes() {
        PurchaseActivity activity =
                host.open(PurchaseActivity.class, new Intent(host.app, PurchaseActivity.class));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A system error occurred. Please try again later.",
                shadowOf(alert).getMessage().toString());
        // No PurchaseDialog is shown when the extras are missing.
        assertFalse(ShadowDialog.getLatestDialog() instanceof PurchaseDialog);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the click posted, so finishing becomes visible.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutAccessTokenTheUserSignsInAgain() {
        // Clearing the session removes the access token, so hasOAuthAccessToken answers false.
        Authorizer.getSession().edit().clear().commit();
        PurchaseActivity activity =
                host.open(PurchaseActivity.class, Host.caller(PurchaseActivity.class));
        Intent relogin = shadowOf(activity).getNextStartedActivity();
        // The sign-in URL uses the sandbox id host with the relogin action.
        assertEquals("http://id-sb.talveren.net/?action=relogin", relogin.getDataString());
        assertTrue(activity.isFinishing());
    }
}
