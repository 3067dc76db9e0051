/*
 * Bridges a page's JavaScript calls to Java listeners. send parses the JSON params on the thread
 * WebView uses for JavaScript interface calls, then posts delivery to the main looper, where each
 * registered listener gets the callback matching the command. The copy-on-write list lets
 * listeners be added while a delivery is running.
 */
package net.talveren.asdk.core.ui;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.talveren.asdk.core.GLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page's way to send commands, as window.GreeCommand.send(command, jsonParams). Each command
 * reaches the listeners on the main thread, with this interface as the sender.
 */
public class CommandInterface {
    static final String NAME = "GreeCommand";
    private static final String TAG = "CommandInterface";

    private final List<WebViewPopupDialog.OnPopupCommandListener> mListeners =
            new CopyOnWriteArrayList<WebViewPopupDialog.OnPopupCommandListener>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    void addListener(WebViewPopupDialog.OnPopupCommandListener listener) {
        mListeners.add(listener);
    }

    @JavascriptInterface
    public void send(final String command, String params) {
        final JSONObject json;
        try {
            // A null params string counts as an empty object; malformed JSON is logged and the
            // command is dropped before any listener sees it.
            json = new JSONObject(params == null ? "{}" : params);
        } catch (JSONException e) {
            GLog.e(TAG, command + ": " + e.getMessage());
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                for (WebViewPopupDialog.OnPopupCommandListener listener : mListeners) {
                    // An unknown command is logged once per registered listener, and not at all
                    // when no listener is registered.
                    if ("contact_for_deposit".equals(command)) {
                        listener.onContactForDeposit(CommandInterface.this, json);
                    } else if ("see_more".equals(command)) {
                        listener.onSeeMore(CommandInterface.this, json);
                    } else {
                        GLog.w(TAG, "unknown command: " + command);
                    }
                }
            }
        });
    }
}
