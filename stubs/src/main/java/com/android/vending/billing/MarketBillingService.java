// Stand-in for the Android Market app's billing service, a billing service that is not rebuilt:
// it answers the billing requests from what it is sent. A purchase stays unpaid until a test's own
// call to pay(); the broadcasts go to the app as the Market sends them.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketBillingService extends IMarketBillingService.Stub {
    public static final int RESULT_OK = 0;
    public static final int RESULT_DEVELOPER_ERROR = 5;

    /** The answer to CHECK_BILLING_SUPPORTED; a test may set another. */
    public int billingSupportedCode = RESULT_OK;
    /** Every request bundle, in the order it came. */
    public final List<Bundle> requests = new ArrayList<Bundle>();

    private final Context mContext;
    private final KeyPair mKey;
    private long mNextRequestId = 1;
    private final Map<Long, JSONObject> mCheckouts = new LinkedHashMap<Long, JSONObject>();
    /** Paid orders by notification id. */
    private final Map<String, JSONObject> mPaid = new LinkedHashMap<String, JSONObject>();

    public MarketBillingService(Context context) throws Exception {
        mContext = context;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        // Unlike the Market, which signs with the key of the developer's account, this stub makes
        // a new key pair for each instance. Its signatures verify only against that instance's
        // public key.
        mKey = generator.generateKeyPair();
    }

    @Override
    public synchronized Bundle sendBillingRequest(Bundle request) {
        requests.add(request);
        String method = request.getString("BILLING_REQUEST");
        Bundle response = new Bundle();
        if ("CHECK_BILLING_SUPPORTED".equals(method)) {
            response.putInt("RESPONSE_CODE", billingSupportedCode);
            return response;
        }
        long requestId = mNextRequestId++;
        response.putLong("REQUEST_ID", requestId);
        response.putInt("RESPONSE_CODE", RESULT_OK);
        try {
            if ("REQUEST_PURCHASE".equals(method)) {
                mCheckouts.put(requestId, new JSONObject()
                        .put("packageName", request.getString("PACKAGE_NAME"))
                        .put("productId", request.getString("ITEM_ID"))
                        .put("developerPayload", request.getString("DEVELOPER_PAYLOAD")));
                Intent checkout = new Intent("com.android.vending.billing.CHECKOUT")
                        .putExtra("request_id", requestId);
                response.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(mContext,
                        (int) requestId, checkout, PendingIntent.FLAG_IMMUTABLE));
                return response;
            } else if ("GET_PURCHASE_INFORMATION".equals(method)) {
                List<JSONObject> orders = new ArrayList<JSONObject>();
                for (String id : request.getStringArray("NOTIFY_IDS")) {
                    if (mPaid.containsKey(id)) {
                        orders.add(mPaid.get(id));
                    }
                }
                sendStateChanged(request.getLong("NONCE"), orders);
            } else if ("RESTORE_TRANSACTIONS".equals(method)) {
                if (!mPaid.isEmpty()) {
                    sendStateChanged(request.getLong("NONCE"), new ArrayList<JSONObject>(mPaid.values()));
                }
            } else if ("CONFIRM_NOTIFICATIONS".equals(method)) {
                for (String id : request.getStringArray("NOTIFY_IDS")) {
                    if (mPaid.containsKey(id)) {
                        mPaid.get(id).put("confirmed", true);
                    }
                }
            } else {
                response.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        sendResponseCode(requestId, response.getInt("RESPONSE_CODE"));
        return response;
    }

    /**
     * The test's own call: the user pays the checkout of this REQUEST_PURCHASE.
     */
    public synchronized void pay(long requestId) throws JSONException {
        JSONObject order = mCheckouts.remove(requestId);
        String notificationId = "notify-" + requestId;
        order.put("notificationId", notificationId)
                .put("orderId", "order-" + requestId)
                .put("purchaseTime", System.currentTimeMillis())
                .put("purchaseState", 0);
        mPaid.put(notificationId, order);
        sendResponseCode(requestId, RESULT_OK);
        mContext.sendBroadcast(market("com.android.vending.billing.IN_APP_NOTIFY")
                .putExtra("notification_id", notificationId));
    }

    /**
     * The orders that the app has not confirmed yet.
     */
    public synchronized List<String> unconfirmed() {
        List<String> ids = new ArrayList<String>();
        for (Map.Entry<String, JSONObject> paid : mPaid.entrySet()) {
            if (!paid.getValue().optBoolean("confirmed")) {
                ids.add(paid.getKey());
            }
        }
        return ids;
    }

    private Intent market(String action) {
        return new Intent(action).setPackage(mContext.getPackageName());
    }

    private void sendResponseCode(long requestId, int code) {
        mContext.sendBroadcast(market("com.android.vending.billing.RESPONSE_CODE")
                .putExtra("request_id", requestId).putExtra("response_code", code));
    }

    private void sendStateChanged(long nonce, List<JSONObject> orders) throws Exception {
        JSONArray array = new JSONArray();
        for (JSONObject order : orders) {
            JSONObject signed = new JSONObject(order.toString());
            signed.remove("confirmed");
            array.put(signed);
        }
        String data = new JSONObject().put("nonce", nonce).put("orders", array).toString();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(mKey.getPrivate());
        signer.update(data.getBytes("UTF-8"));
        mContext.sendBroadcast(market("com.android.vending.billing.PURCHASE_STATE_CHANGED")
                .putExtra("inapp_signed_data", data)
                .putExtra("inapp_signature", Base64.getEncoder().encodeToString(signer.sign())));
    }
}
