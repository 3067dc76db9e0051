/*
 * Holds the purchase history page for the whole process. The first getInstance starts a download
 * on a daemon thread, which tries again every 3 s until the page is stored. Listeners wait for the
 * page: the download adds none itself, setHistoryData calls those already registered, and a
 * listener added later is called at once. The lock guards the page and the listener list.
 */
package net.talveren.asdk.billing;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.request.JsonClient;
import net.talveren.asdk.core.request.OnResponseCallback;

import org.apache.http.HeaderIterator;

/**
 * The purchase history page, downloaded from the payment server once and kept.
 */
class BillingResource {
    private static final String TAG = "BillingResource";
    /**
     * This is the pause, in milliseconds, between failed attempts.
     */
    private static final long REPEAT_PAUSE_MILLIS = 3000;

    /**
     * There is one instance per process, created on first use.
     */
    private static BillingResource sInstance;

    /**
     * This stays null until a download succeeds; isReady tests it.
     */
    private String mHistoryData;
    private final List<ResourceDownloadListener> mListeners =
            new ArrayList<ResourceDownloadListener>();

    interface ResourceDownloadListener {
        void onComplete();
    }

    /**
     * The first call starts the download, retried until the page is had.
     */
    static synchronized BillingResource getInstance() {
        // The method is synchronized so two first callers cannot start two downloads.
        if (sInstance == null) {
            sInstance = new BillingResource();
            sInstance.download();
        }
        return sInstance;
    }

    private void download() {
        repeat(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The true argument is the sync flag, so isReady below reads the state after this
                // attempt.
                new JsonClient().http(BillingUrl.getWalletResourceUrl(), JsonClient.METHOD_GET,
                        null, true, new OnResponseCallback<String>() {
                    @Override
                    public void onSuccess(int status, HeaderIterator headers, String response) {
                        setHistoryData(response);
                    }

                    @Override
                    public void onFailure(int status, HeaderIterator headers, String response) {
                        GLog.w(TAG, "history page download failed: " + status);
                    }
                });
                // Returning false makes repeat try again after the pause; failures are retried
                // with no limit.
                return isReady();
            }
        });
    }

    private void setHistoryData(String data) {
        List<ResourceDownloadListener> listeners;
        synchronized (this) {
            mHistoryData = data;
            // The listeners are copied under the lock and called outside it, so a listener can
            // remove itself or call back into this object while the loop runs.
            listeners = new ArrayList<ResourceDownloadListener>(mListeners);
        }
        for (ResourceDownloadListener listener : listeners) {
            listener.onComplete();
        }
    }

    synchronized boolean isReady() {
        return mHistoryData != null;
    }

    synchronized String getHistoryData() {
        return mHistoryData;
    }

    /**
     * A listener added once the page is had is called at once.
     */
    void addResourceDownloadListener(ResourceDownloadListener listener) {
        // The check and the add happen under one lock, so a download that finishes between them
        // cannot miss this listener.
        synchronized (this) {
            if (!isReady()) {
                mListeners.add(listener);
                return;
            }
        }
        // The listener runs on the caller's thread, outside the lock.
        listener.onComplete();
    }

    synchronized void removeResourceDownloadListener(ResourceDownloadListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Runs the task on its own thread, again after a pause, until it returns true.
     */
    static void repeat(final Callable<Boolean> task) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A task that throws counts as false, through call, and is tried again.
                    while (!call(task)) {
                        Thread.sleep(REPEAT_PAUSE_MILLIS);
                    }
                } catch (InterruptedException e) {
                    GLog.w(TAG, "repeat interrupted");
                }
            }
        });
        // A daemon thread does not keep the process alive while it retries.
        thread.setDaemon(true);
        thread.start();
    }

    private static boolean call(Callable<Boolean> task) {
        try {
            return task.call();
        } catch (Exception e) {
            GLog.printStackTrace(TAG, e);
            return false;
        }
    }
}
