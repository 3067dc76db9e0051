/*
 * Sends form-encoded GET or POST requests and hands the status, headers and UTF-8 body to a
 * callback. http runs request either on the caller's thread or on a new thread per call; request
 * builds the URL or body with encode, reads the reply with read, and picks onSuccess or onFailure
 * by status. The class keeps no per-request fields, so one instance serves any number of calls.
 */
package net.talveren.asdk.core.request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.talveren.asdk.core.GLog;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHeaderIterator;

/**
 * HTTP requests over HttpURLConnection, which honours the http.proxyHost and http.proxyPort
 * settings. A 2xx status goes to onSuccess, any other status or an I/O error (status -1) to
 * onFailure.
 */
public class JsonClient {
    private static final String TAG = "JsonClient";
    public static final int METHOD_GET = 0;
    public static final int METHOD_POST = 1;

    public void http(String url, int method, Map<String, Object> params, boolean sync,
                     OnResponseCallback<String> callback) {
        // The shorter form sends no extra request headers.
        http(url, method, params, null, sync, callback);
    }

    /**
     * GET sends params in the query string, POST as a form body. Unless sync, the request runs
     * on a new thread and the callback is called there.
     */
    public void http(final String url, final int method, final Map<String, Object> params,
                     final Map<String, String> headers, boolean sync,
                     final OnResponseCallback<String> callback) {
        // In sync mode the callback has already run when http returns.
        if (sync) {
            request(url, method, params, headers, callback);
            return;
        }
        // Each asynchronous call starts its own thread, and the callback runs on that thread, not
        // on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                request(url, method, params, headers, callback);
            }
        }).start();
    }

    private void request(String url, int method, Map<String, Object> params,
                         Map<String, String> headers, OnResponseCallback<String> callback) {
        // encode runs before the try, so an IllegalStateException from it does not turn into
        // onFailure.
        String query = encode(params);
        try {
            if (method == METHOD_GET && query.length() > 0) {
                url += (url.contains("?") ? "&" : "?") + query;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // Any method value other than METHOD_GET is sent as POST, with the same encoded pairs
            // as the form body.
            if (method != METHOD_GET) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = connection.getOutputStream();
                out.write(query.getBytes("UTF-8"));
                out.close();
            }
            int status = connection.getResponseCode();
            // getInputStream throws for statuses of 400 and up, so those read the error stream
            // instead; that stream may be null, which gives a null body.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String body = in == null ? null : read(in);
            List<Header> list = new ArrayList<Header>();
            for (Map.Entry<String, List<String>> field : connection.getHeaderFields().entrySet()) {
                // HttpURLConnection lists the status line under a null key; skipping it keeps only
                // real header fields, one Header per value.
                if (field.getKey() != null) {
                    for (String value : field.getValue()) {
                        list.add(new BasicHeader(field.getKey(), value));
                    }
                }
            }
            BasicHeaderIterator iterator =
                    new BasicHeaderIterator(list.toArray(new Header[list.size()]), null);
            // A 3xx reply is read through the input stream yet still goes to onFailure.
            if (200 <= status && status < 300) {
                callback.onSuccess(status, iterator, body);
            } else {
                callback.onFailure(status, iterator, body);
            }
        } catch (IOException e) {
            GLog.w(TAG, url + ": " + e);
            // Transport failures report status -1 with null headers and null body, so callbacks
            // must handle nulls.
            callback.onFailure(-1, null, null);
        }
    }

    /**
     * Joins key=value pairs with &, both URL-encoded as UTF-8, in map iteration order; for example
     * {q: "a b"} gives q=a+b, a null value gives q=null, and null or empty params give an empty
     * string.
     */
    private static String encode(Map<String, Object> params) {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            try {
                for (Map.Entry<String, Object> param : params.entrySet()) {
                    if (sb.length() > 0) {
                        sb.append("&");
                    }
                    sb.append(URLEncoder.encode(param.getKey(), "UTF-8")).append("=")
                            .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        return sb.toString();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        // All collected bytes are decoded as UTF-8, whatever charset the response declares.
        return out.toString("UTF-8");
    }
}
