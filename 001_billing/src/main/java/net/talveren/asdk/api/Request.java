/*
 * Sends a signed call to apiServer plus a path. The caller's headers are merged with an OAuth
 * header, and the callback can be moved onto the main thread. The actual transfer, and the choice
 * between running on this thread or its own thread, is left to JsonClient.
 */
package net.talveren.asdk.api;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import net.talveren.asdk.core.auth.Authorizer;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallback;
import net.talveren.asdk.core.util.CoreData;

import org.apache.http.HeaderIterator;

/**
 * Calls to the API server (CoreData's apiServer) on behalf of the signed-in user.
 */
public class Request {
    /**
     * The access token goes with the call as an OAuth Authorization header. Method "get" is a
     * GET, any other a POST. Unless sync, the call runs on its own thread; with uiThread the
     * callback runs on the main thread.
     */
    public void oauthGree(String path, String method, Map<String, Object> params,
                          Map<String, String> headers, boolean sync, boolean uiThread,
                          final OnResponseCallback<String> callback) {
        Map<String, String> allHeaders = new HashMap<String, String>();
        if (headers != null) {
            allHeaders.putAll(headers);
        }
        // This is put after the caller's headers, so it replaces any Authorization header the
        // caller passed. For example, {"Authorization":"x"} becomes "OAuth " followed by the
        // token.
        allHeaders.put("Authorization", "OAuth " + Authorizer.getAccessToken());
        OnResponseCallback<String> target = callback;
        // With uiThread set, both results are posted to a main-looper Handler. Without it, the
        // callback runs on whatever thread JsonClient reports on.
        if (uiThread) {
            final Handler handler = new Handler(Looper.getMainLooper());
            target = new OnResponseCallback<String>() {
                @Override
                public void onSuccess(final int status, final HeaderIterator headers,
                                      final String response) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(status, headers, response);
                        }
                    });
                }

                @Override
                public void onFailure(final int status, final HeaderIterator headers,
                                      final String response) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(status, headers, response);
                        }
                    });
                }
            };
        }
        // The path is appended to apiServer with no separator: ".../api/rest" plus "/user" gives
        // ".../api/rest/user". "GET" in any case means GET; any other value, including null, means
        // POST.
        new JsonClient().http(CoreData.get("apiServer") + path,
                "get".equalsIgnoreCase(method) ? JsonClient.METHOD_GET : JsonClient.METHOD_POST,
                params, allHeaders, sync, target);
    }
}
