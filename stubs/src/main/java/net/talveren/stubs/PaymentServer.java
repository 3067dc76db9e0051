// Stand-in for the payment and API servers, a billing service that is not rebuilt: a small HTTP
// server on this machine, reached as the JVM's HTTP proxy so that the named hosts lead to it. It
// answers from the data a run gives it and keeps the commits it was sent.
package net.talveren.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentServer {
    private final HttpServer mServer;
    private final JSONArray mProducts = new JSONArray();
    /** The entry that /userstatus/@me/@self answers with. */
    public volatile JSONObject userStatus;
    /** The bodies of the commits it was sent. */
    public final List<String> commits = new CopyOnWriteArrayList<String>();

    public PaymentServer() throws IOException, JSONException {
        userStatus = new JSONObject().put("user_status", "0");
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /**
     * Points the JVM's http.proxyHost and http.proxyPort at this server.
     */
    public void useAsProxy() {
        // Only the http.* properties are set, so https URLs still go to their own hosts and not to
        // this server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(mServer.getAddress().getPort()));
    }

    public synchronized void addProduct(String productId, String displayName, double totalPrice)
            throws JSONException {
        mProducts.put(new JSONObject().put("productId", productId)
                .put("displayName", displayName).put("totalPrice", totalPrice));
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        String body = read(exchange.getRequestBody());
        String type = "application/json";
        String answer;
        try {
            if (path.endsWith("/userstatus/@me/@self")) {
                answer = new JSONObject().put("entry", userStatus).toString();
            } else if (query.contains("act=google_iab_product_list")) {
                synchronized (this) {
                    answer = new JSONObject().put("products", mProducts).toString();
                }
            } else if (query.contains("page=resources_purchase_list")) {
                type = "text/html";
                answer = read(PaymentServer.class.getResourceAsStream("history.html"));
            } else if (query.contains("act=google_iab_commit")) {
                commits.add(body);
                answer = new JSONObject().put("result", "ok").toString();
            } else {
                answer = null;
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        byte[] bytes = answer == null ? new byte[0] : answer.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        in.close();
        return out.toString("UTF-8");
    }
}
