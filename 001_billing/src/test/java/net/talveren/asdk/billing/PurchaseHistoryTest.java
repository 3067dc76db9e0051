/*
 * Robolectric tests of the purchase history screen. Orders are written straight into the purchase
 * database through the Host rule, the history activity is opened, and its dialog's WebView is
 * taken through the RecordingWebView shadow. The scripts the screen pushes into the page are then
 * read back as a short list. openHistory must run before send or shown, because both use the page
 * field it sets. shown empties the recorded scripts, so each call sees only what came after the
 * previous one.
 */
package net.talveren.asdk.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.talveren.asdk.core.ui.CommandInterface;
import net.talveren.asdk.core.util.Scheme;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public class PurchaseHistoryTest {
    @Rule
    public final Host host = new Host();
    private WebView webView;
    private RecordingWebView page;

    /**
     * The receipt JSON is stored with the signature "sig-" plus the order id, and the order row
     * points at it. A null name is allowed, as the missing-name test uses.
     */
    private void store(String orderId, String name, String json, long time) {
        host.db.insertOrder(orderId, Host.PRODUCT, name, "Purchased", time,
                host.db.insertJSON(json, "sig-" + orderId));
    }

    /**
     * For example, store("o1", Host.USER, 10) stores the payload "user_id=1001,app_id=4242", as
     * the deposit test reads back.
     */
    private void store(String orderId, String userId, long time) {
        store(orderId, "100 coins", "{\"orders\":[{\"orderId\":\"" + orderId
                + "\",\"developerPayload\":\"user_id=" + userId + ",app_id=4242\"}]}", time);
    }

    /** Opens the history and lets its page finish loading, as the WebView would. */
    private void openHistory(Intent intent) throws Exception {
        host.open(PurchaseHistoryActivity.class, intent);
        // The dialog is not read at once; Host.settle is given the condition that the latest
        // dialog is the history's.
        host.settle(() -> ShadowDialog.getLatestDialog() instanceof PurchaseHistoryDialog);
        webView = ((PurchaseHistoryDialog) ShadowDialog.getLatestDialog()).getWebView();
        page = Shadow.extract(webView);
        String base = page.getLastLoadDataWithBaseURL().baseUrl;
        assertEquals("file://" + host.app.getCacheDir().getAbsolutePath() + "/", base);
        assertTrue(page.getLastLoadDataWithBaseURL().data.contains("function appendItem"));
        // The recorded base URL is passed as the finished URL, which is also what
        // RecordingWebView.getUrl reports after loadDataWithBaseURL.
        page.getWebViewClient().onPageFinished(webView, base);
    }

    private void send(String command, String params) {
        ((CommandInterface) page.getJavascriptInterface("GreeCommand")).send(command, params);
        // Idling the main looper runs what the command posted before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The ids appended since the last call, then each other script's name. */
    private List<String> shown() {
        List<String> shown = new ArrayList<String>();
        for (String script : page.scripts) {
            // An appendItem script becomes "id=title". Any other script becomes its function name,
            // so "javascript:updateSeeMore(12, 10, false)" gives "updateSeeMore". The second
            // replaceAll drops an argument list that the first left in place.
            Matcher item = Pattern.compile("appendItem\\(\\{'id':'([^']*)','title':'([^']*)'").matcher(script);
            shown.add(item.find() ? item.group(1) + "=" + item.group(2)
                    : script.replaceAll("^javascript:([\\w.]*).*$", "$1").replaceAll("\\(.*", ""));
        }
        page.scripts.clear();
        return shown;
    }

    @Test
    public void listsTheUsersOwnOrdersNewestFirstTenAtATime() throws Exception {
        // Twelve own orders at times 10 to 120. The other user's order at 65 falls between o6 and
        // o7 by time but must not show.
        for (int i = 1; i <= 12; i++) {
            store("o" + i, Host.USER, i * 10);
        }
        store("theirs", "2002", 65);
        openHistory(Host.caller(PurchaseHistoryActivity.class));
        List<String> shown = shown();
        // The first page holds the ten newest, o12 down to o3, after localize and hideCollation
        // and before updateSeeMore.
        assertEquals("[localize, hideCollation, o12=100 coins, o11=100 coins, o10=100 coins, "
                + "o9=100 coins, o8=100 coins, o7=100 coins, o6=100 coins, o5=100 coins, "
                + "o4=100 coins, o3=100 coins, updateSeeMore]", shown.toString());
        assertEquals(View.VISIBLE, webView.getVisibility());

        send("see_more", "{\"offset\":10,\"limit\":10}");
        // The scripts are copied here because shown() clears them.
        List<String> scripts = new ArrayList<String>(page.scripts);
        assertEquals("[o2=100 coins, o1=100 coins, updateSeeMore]", shown().toString());
        // The 12 counts only the user's own orders, not all 13 stored.
        assertEquals("javascript:updateSeeMore(12, 10, false)", scripts.get(2));
    }

    @Test
    public void theOnlyOwnOrdersAreThoseThatNameTheUserOrNobody() throws Exception {
        store("bad", "100 coins", "not json", 1);
        // This JSON names no user either, but its only order has orderId "other", so nothing in it
        // matches the row "elsewhere".
        store("elsewhere", "100 coins", "{\"orders\":[{\"orderId\":\"other\"}]}", 2);
        store("theirs", "2002", 3);
        openHistory(Host.caller(PurchaseHistoryActivity.class));
        // With nothing listed, a document.getElementById script follows updateSeeMore.
        assertEquals("[localize, hideCollation, updateSeeMore, document.getElementById]", shown().toString());

        // This order is added after opening, so it appears only on the next see_more; it names no
        // user and so counts as the user's own.
        store("nobodys", "100 coins", "{\"orders\":[{\"orderId\":\"nobodys\"}]}", 4);
        send("see_more", "{\"offset\":0,\"limit\":10}");
        assertEquals("[nobodys=100 coins, updateSeeMore]", shown().toString());
    }

    @Test
    public void contactForDepositPostsTheOrdersReceipt() throws Exception {
        store("o1", Host.USER, 10);
        openHistory(Host.caller(PurchaseHistoryActivity.class));
        send("contact_for_deposit", "{\"id\":\"o1\"}");
        assertEquals("http://help-sb.talveren.net/?action=form", page.postedUrl);
        // The post body is "rnt_type=6,69&payment_receiptdata=" followed by the URL-encoded
        // receipt JSON.
        String[] form = page.postedData.split("&payment_receiptdata=");
        assertEquals("rnt_type=6,69", form[0]);
        JSONObject receipt = new JSONObject(URLDecoder.decode(form[1], "UTF-8"));
        assertEquals("o1", receipt.getString("orderId"));
        assertEquals("sig-o1", receipt.getString("signature"));
        assertEquals("user_id=1001,app_id=4242", new JSONObject(receipt.getString("json"))
                .getJSONArray("orders").getJSONObject(0).getString("developerPayload"));
    }

    @Test
    public void aMissingProductNameIsFilledInFromTheProductList() throws Exception {
        store("o1", null, "{\"orders\":[{\"orderId\":\"o1\"}]}", 10);
        openHistory(Host.caller(PurchaseHistoryActivity.class));
        assertTrue(shown().contains("o1=" + Host.PRODUCT));
        // The first load's record is kept so the wait below can tell when a new load has replaced
        // it.
        ShadowWebView.LoadDataWithBaseURL first = page.getLastLoadDataWithBaseURL();
        // Only after the page loads again is the name from the product list expected to be stored
        // in the order row.
        host.settle(() -> page.getLastLoadDataWithBaseURL() != first);
        Cursor orders = host.db.queryAllOrderHistoryItem();
        orders.moveToFirst();
        assertEquals("100 coins", orders.getString(PurchaseDatabase.PRODUCT_NAME_INDEX));
        orders.close();
    }

    @Test
    public void thePurchaseScreensHistoryLinkOpensTheHistory() throws Exception {
        PurchaseActivity purchase = host.open(PurchaseActivity.class, Host.caller(PurchaseActivity.class));
        host.settle(() -> ShadowDialog.getLatestDialog() instanceof PurchaseDialog);
        PurchaseDialog dialog = (PurchaseDialog) ShadowDialog.getLatestDialog();
        WebView coinShop = dialog.getWebView();
        // The deposit history link must be handled by the client, returning true, rather than
        // loaded into the coin shop page.
        assertTrue(shadowOf(coinShop).getWebViewClient().shouldOverrideUrlLoading(coinShop,
                Scheme.getAppScheme() + "://page/" + Scheme.getWalletDepositHistoryHost()));
        assertFalse(dialog.isShowing());
        // The history is opened from the intent that the purchase activity started.
        openHistory(shadowOf(purchase).getNextStartedActivity());
        assertTrue(shown().contains("updateSeeMore"));
    }
}
