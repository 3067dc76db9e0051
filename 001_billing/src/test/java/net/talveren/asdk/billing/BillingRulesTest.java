/*
 * Robolectric tests of billing rules that need no screen: how development mode and server suffix
 * pick the payment host, how CallerInfo keeps the caller and compares users, how PurchaseDatabase
 * stores orders with their JSON, and how the product list is asked for again. The Host rule runs
 * around each test, so the library starts in sandbox mode with user 1001 signed in.
 */
package net.talveren.asdk.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.talveren.asdk.core.RR;
import net.talveren.asdk.core.util.CoreData;
import net.talveren.stubs.SignIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingRulesTest {
    @Rule
    public final Host host = new Host();

    /**
     * Both keys are written every time, even as null, because CoreData.putAll only merges;
     * BillingUrl.initialize must run afterwards to rebuild the URLs from the new options.
     */
    private static String commitUrlIn(String mode, String serverUrlSuffix) {
        Map<String, String> options = new HashMap<String, String>();
        options.put("developmentMode", mode);
        options.put("serverUrlSuffix", serverUrlSuffix);
        CoreData.putAll(options);
        BillingUrl.initialize();
        return BillingUrl.getCommitUrl();
    }

    @Test
    public void billingUrlForEachDevelopmentMode() {
        String commit = "/?mode=once&act=google_iab_commit";
        // The suffix becomes part of the host name: develop with abc gives payment-dev-abc under
        // the development domain.
        assertEquals("http://payment-dev-abc.dev.gree-dev.net" + commit, commitUrlIn("develop", "abc"));
        assertEquals("http://payment-sb-dev-abc.dev.gree-dev.net" + commit,
                commitUrlIn("developSandbox", "abc"));
        assertEquals("http://payment-sbabc.talveren.net" + commit, commitUrlIn("stagingSandbox", "abc"));
        // stagingSandbox does not count as sandbox, while sandbox does, as the lines after it
        // check.
        assertFalse(BillingUrl.isSandbox());
        assertEquals("http://payment-abc.talveren.net" + commit, commitUrlIn("staging", "abc"));
        assertEquals("http://payment-sb.talveren.net" + commit, commitUrlIn("sandbox", null));
        assertTrue(BillingUrl.isSandbox());
        // A null mode and unrecognized ones such as SB or -QA's neighbours fall back as asserted
        // here; of all the modes checked, only production uses https.
        assertEquals("http://payment-sb.talveren.net" + commit, commitUrlIn(null, null));
        assertEquals("http://payment-sb.talveren.net" + commit, commitUrlIn("SB", null));
        assertEquals("https://payment.talveren.net" + commit, commitUrlIn("production", null));
        assertEquals("http://payment-qa.talveren.net" + commit, commitUrlIn("-QA", null));
    }

    @Test
    public void callerInfoKeepsTheCallerAndChecksTheUser() {
        // True because the intent carries both the user and the app extra; the payload joins them
        // as user_id=...,app_id=....
        assertTrue(CallerInfo.initialize(Host.caller(PurchaseActivity.class)));
        assertEquals("user_id=1001,app_id=4242", CallerInfo.getDeveloperPayload());
        assertTrue(CallerInfo.isValidUserId());
        // isValidUserId compares the caller's user with the signed-in user, so signing in as 2002
        // makes it fail.
        SignIn.signIn(host.app, "2002");
        assertFalse(CallerInfo.isValidUserId());

        // No extras leave the earlier caller in place; extras without app_id overwrite both.
        assertFalse(CallerInfo.initialize(new Intent()));
        assertEquals("4242", CallerInfo.getAppId());
        // With only the user extra, the app id becomes null and the payload shows app_id=null, and
        // 2002 now matches the signed-in user.
        assertFalse(CallerInfo.initialize(new Intent().putExtra(CallerInfo.KEY_USER_ID, "2002")));
        assertNull(CallerInfo.getAppId());
        assertEquals("user_id=2002,app_id=null", CallerInfo.getDeveloperPayload());
        assertTrue(CallerInfo.isValidUserId());
    }

    @Test
    public void purchaseDatabaseKeepsOrdersNewestFirst() throws Exception {
        String sending = host.app.getString(RR.string("gree_order_state_sending"));
        // Orders o1 and o2 point at this JSON row; o3 gets -1 and so has no row.
        long jsonId = host.db.insertJSON("{\"orders\":[]}", "sig");
        host.db.insertOrder("o1", Host.PRODUCT, null, "Purchased", 100, jsonId);
        host.db.insertOrder("o2", "unknown", null, "Purchased", 300, jsonId);
        host.db.insertOrder("o3", Host.PRODUCT, "old name", "Purchased", 200, -1);
        assertFalse(host.db.hasUncompletedOrder());
        // Inserting o1 again replaces its row, moving it from Purchased to the sending state,
        // which counts as uncompleted; Connection error also counts, as the next lines show.
        host.db.insertOrder("o1", Host.PRODUCT, null, sending, 100, jsonId);
        assertTrue(host.db.hasUncompletedOrder());
        host.db.updatePurchaseState("o1", "Connection error");
        assertTrue(host.db.hasUncompletedOrder());

        Cursor json = host.db.queryJSONRow("o2");
        assertTrue(json.moveToFirst());
        assertEquals("{\"orders\":[]}", json.getString(PurchaseDatabase.JSON_INDEX));
        assertEquals("sig", json.getString(PurchaseDatabase.SIGNATURE_INDEX));
        json.close();
        json = host.db.queryJSONRow("o3");
        // An order without a JSON row gives an empty cursor, while an unknown order gives null.
        assertFalse(json.moveToFirst());
        json.close();
        assertNull(host.db.queryJSONRow("no such order"));

        // The product list arrives asynchronously, so settle waits until coin100's name is known.
        ProductList.requestUntilSuccess();
        host.settle(() -> ProductList.getName(Host.PRODUCT) != null);
        // Only missing names are filled: o1 gets 100 coins, o3 keeps old name, and o2's unknown
        // product stays null.
        host.db.updateProductNames();
        Cursor orders = host.db.queryAllOrderHistoryItemOrderByTimeStamp();
        StringBuilder seen = new StringBuilder();
        while (orders.moveToNext()) {
            seen.append(orders.getString(0)).append(":").append(orders.getString(2)).append(";");
        }
        orders.close();
        // Newest purchase time first: 300 (o2), 200 (o3), 100 (o1); the replaced o1 appears only
        // once.
        assertEquals("o2:null;o3:old name;o1:100 coins;", seen.toString());
    }

    @Test
    public void aProductListAnsweredWithoutProductsIsAskedForAgain() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // Port 0 lets the system choose a free port; this server answers every request with 200
        // and an error body that has no products.
        HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        busy.createContext("/", exchange -> {
            asked.incrementAndGet();
            byte[] body = "{\"error\":\"busy\"}".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        busy.start();
        // HttpURLConnection reads http.proxyPort, so pointing it at busy makes the library's
        // proxied requests land there and the first product list answer lacks products.
        System.setProperty("http.proxyPort", String.valueOf(busy.getAddress().getPort()));
        host.server.addProduct("coin500", "500 coins", 500);
        ProductList.requestUntilSuccess();
        host.settle(() -> asked.get() > 0);
        // After routing through the payment server again, coin500's name must still arrive, which
        // needs a further request after the busy answer.
        host.server.useAsProxy();
        host.settle(() -> ProductList.getName("coin500") != null);
        busy.stop(0);
    }
}
