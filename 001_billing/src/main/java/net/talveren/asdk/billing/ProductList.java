/*
 * Caches the server's product list and answers name and price lookups from it. requestUntilSuccess
 * hands a Callable to BillingResource.repeat. Each call of that Callable fetches the list as JSON,
 * replaces the cache, and clears any queued product ids that now have entries. The single-argument
 * overload queues ids whose names were missing, and registered listeners are told when a fetch
 * resolves one of them.
 */
package net.talveren.asdk.billing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.vendor.com.google.gson.Gson;
import net.talveren.vendor.com.google.gson.JsonSyntaxException;

import org.apache.http.HeaderIterator;

public class ProductList {
    private static final String TAG = "ProductList";
    /**
     * Product ids a caller asked about before the cache had them; access is guarded by
     * synchronizing on this list.
     */
    private static ArrayList<String> sNamelessProductIds = new ArrayList<String>();
    private static List<UpdateListener> sListener =
        Collections.synchronizedList(new ArrayList<UpdateListener>());
    private static final Gson gson = new Gson();

    /**
     * Gson target types; field names must match the JSON keys, e.g.
     * {"products":[{"productId":"a","displayName":"Gem","totalPrice":120}]}.
     */
    private class Response {
        public Product[] products;
    }

    private class Product {
        public String displayName;
        public double totalPrice;
        public String productId;
    }

    /**
     * Last parsed response. It stays null until a fetch succeeds, and a failed or unparsable fetch
     * keeps the old value.
     */
    private static Response sProductList = null;

    public static String getName(String productId) {
        Product product = getProduct(productId);
        if (product == null) {
            return null;
        }
        return product.displayName;
    }

    /**
     * Formats the double with String.valueOf, so a price of 120 returns "120.0".
     */
    public static String getPrice(String productId) {
        Product product = getProduct(productId);
        if (product == null) {
            return null;
        }
        return String.valueOf(product.totalPrice);
    }

    /**
     * Linear scan that returns the first entry whose id matches; a null id or no cached list gives
     * null.
     */
    private static Product getProduct(String productId) {
        if (productId == null || sProductList == null) {
            return null;
        }

        for (Product product : sProductList.products) {
            if (productId.equals(product.productId)) {
                return product;
            }
        }
        return null;
    }

    public static void requestUntilSuccess() {
        Callable<Boolean> task = new Callable<Boolean>() {
            // Reset at the start of each call so an earlier success cannot carry over to a later
            // attempt.
            private boolean success = false;

            @Override
            public Boolean call() throws Exception {
                success = false;
                IAuthorizer auth = Injector.getInstance(IAuthorizer.class);
                // Without an access token no request is sent, and the attempt reports failure.
                if (!auth.hasOAuthAccessToken()) {
                    return false;
                }
                JsonClient client = new JsonClient();
                client.http(BillingUrl.getProductListUrl(), JsonClient.METHOD_GET, null, true,
                        new OnResponseCallback<String>() {
                    @Override
                    public void onSuccess(int status, HeaderIterator headers, String response) {
                        List<String> foundProductIds = new ArrayList<String>();
                        try {
                            Response res = gson.fromJson(response, Response.class);
                            // A response without a products array is ignored and leaves the cache
                            // unchanged.
                            if (res != null && res.products != null) {
                                success = true;
                                sProductList = res;
                                synchronized (sNamelessProductIds) {
                                    for (String id : sNamelessProductIds) {
                                        for (Product product : res.products) {
                                            if (id.equals(product.productId)) {
                                                foundProductIds.add(id);
                                            }
                                        }
                                    }
                                    // Removal happens in a second pass, because removing inside
                                    // the for-each over the same list would throw
                                    // ConcurrentModificationException.
                                    for (String id : foundProductIds) {
                                        sNamelessProductIds.remove(id);
                                    }
                                }
                                if (!foundProductIds.isEmpty()) {
                                    ProductList.notifyUpdate();
                                }
                            }
                        } catch (JsonSyntaxException e) {
                            GLog.printStackTrace(TAG, e);
                        }
                    }

                    @Override
                    public void onFailure(int status, HeaderIterator headers, String response) {
                    }
                });
                // True only when the list was loaded and every queued id was found; a loaded list
                // that still lacks an id reports false.
                return success && sNamelessProductIds.isEmpty();
            }
        };
        BillingResource.repeat(task);
    }

    /**
     * A duplicate id returns without starting another request, since the earlier call already
     * queued it and requested the list.
     */
    public static void requestUntilSuccess(String productId) {
        synchronized (sNamelessProductIds) {
            if (sNamelessProductIds.contains(productId)) {
                return;
            }
            sNamelessProductIds.add(productId);
        }
        GLog.d(TAG, "request product list to get unknown product name.");
        requestUntilSuccess();
    }

    public static void addListener(UpdateListener listener) {
        sListener.add(listener);
    }

    public static void removeListener(UpdateListener listener) {
        sListener.remove(listener);
    }

    private static void notifyUpdate() {
        // Iterating a synchronizedList needs the list's own lock, and listeners run while that
        // lock is held.
        synchronized (sListener) {
            for (UpdateListener l : sListener) {
                l.onUpdate();
            }
        }
    }

    public static interface UpdateListener {
        public void onUpdate();
    }
}
