/*
 * Runs the purchase screen, its no-extras error path and the history screen one after another,
 * printing what each shows. A PaymentServer serves the product, and Robolectric answers the Market
 * billing bind with a MarketBillingService. GreePlatform is initialized and a user signed in
 * before any activity is built, because the screens look for an access token in onCreate. After
 * each setup the main looper is idled so that work posted to the main thread runs before the
 * result is read.
 */
package net.talveren.asdk.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.android.vending.billing.MarketBillingService;

import java.util.HashMap;
import java.util.Map;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.stubs.PaymentServer;
import net.talveren.stubs.SignIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start example: does the host app's part under Robolectric, with the Market and
 * the servers played by the stand-ins in stubs/, and the WebView's by RecordingWebView. Not part
 * of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class BillingExample {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PaymentServer server = new PaymentServer();
        server.useAsProxy();
        server.addProduct("coin100", "100 coins", 100);
        // The intent must match the one BillingService.bindToMarketBillingService sends, with the
        // same action and the package "com.android.vending", or that bind finds no service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.MarketBillingService.BIND")
                        .setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "MarketBillingService"),
                new MarketBillingService(app));

        Map<String, String> options = new HashMap<String, String>();
        options.put("developmentMode", "sandbox");
        options.put("applicationId", "4242");
        options.put("apiServer", "http://api-sb.talveren.net/api/rest");
        // This must come before the activities: AbstractAuthorizeActivity.onCreate gets the
        // IAuthorizer from the Injector, and the binding is made here.
        GreePlatform.initialize(app, options);
        // The user "1001" signed in here is the same user_id the purchase intent carries.
        SignIn.signIn(app, "1001");

        Intent intent = new Intent(app, PurchaseActivity.class)
                .putExtra("user_id", "1001").putExtra("app_id", "4242");
        Robolectric.buildActivity(PurchaseActivity.class, intent).setup();
        // Idling runs everything the screen posted to the main thread, so the latest dialog is the
        // purchase dialog.
        shadowOf(Looper.getMainLooper()).idle();
        PurchaseDialog dialog = (PurchaseDialog) ShadowDialog.getLatestDialog();
        System.out.println("purchase dialog loaded: "
                + shadowOf(dialog.getWebView()).getLastLoadedUrl());

        // This activity is built with no intent, so the user_id and app_id extras are missing; the
        // latest alert dialog is then read as this screen's.
        PurchaseActivity noExtras = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("without extras: "
                + ((TextView) alert.findViewById(android.R.id.message)).getText());
        // The click's work is posted, so the looper is idled before isFinishing is checked.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("OK finishes the activity: " + noExtras.isFinishing());

        // Two earlier orders in purchase.db, the signed-in user's and another user's.
        PurchaseDatabase db = new PurchaseDatabase(app);
        // Each order row points at its JSON row through the id insertJSON returns, the same way
        // BillingService.purchaseStateChanged links them. The payload for the first user is
        // "user_id=1001,app_id=4242".
        for (String user : new String[] { "1001", "2002" }) {
            String orderId = "order-of-" + user;
            db.insertOrder(orderId, "coin100", "100 coins", "Purchased", System.currentTimeMillis(),
                    db.insertJSON("{\"orders\":[{\"orderId\":\"" + orderId
                            + "\",\"developerPayload\":\"user_id=" + user + ",app_id=4242\"}]}", ""));
        }
        db.close();
        Robolectric.buildActivity(PurchaseHistoryActivity.class,
                new Intent(intent).setClass(app, PurchaseHistoryActivity.class)).setup();
        PurchaseHistoryDialog history = null;
        // The history dialog does not appear during setup. The loop sleeps 50 ms and drains the
        // main looper until the latest dialog is a PurchaseHistoryDialog, and it has no time
        // limit.
        while (history == null) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowDialog.getLatestDialog() instanceof PurchaseHistoryDialog) {
                history = (PurchaseHistoryDialog) ShadowDialog.getLatestDialog();
            }
        }
        // The WebView's part: the page has finished loading.
        RecordingWebView page = Shadow.extract(history.getWebView());
        // Calling the client's onPageFinished directly acts as the end of loading; whatever
        // scripts the client then runs are read back from page.scripts.
        page.getWebViewClient().onPageFinished(history.getWebView(), page.getUrl());
        for (String script : page.scripts) {
            // Only appendItem calls are printed, one for each history item the page is given.
            if (script.startsWith("javascript:appendItem")) {
                System.out.println("history item: " + script);
            }
        }
        // This stops the payment server started at the top.
        server.stop();
    }
}
