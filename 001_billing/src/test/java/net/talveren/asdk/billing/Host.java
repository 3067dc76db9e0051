/*
 * JUnit rule standing in for the host app and Android. before routes HTTP through the payment
 * server, binds the Market billing intent to an in-process MarketBillingService, initializes
 * GreePlatform in sandbox mode for application 4242 and signs user 1001 in. Tests open activities
 * with open, drive the main looper and started BillingService commands with settle, and check what
 * the market received with sent; after ends activities, the market binding and the server.
 */
package net.talveren.asdk.billing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.MarketBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.stubs.PaymentServer;
import net.talveren.stubs.SignIn;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the host app's and Android's part: the library initialized in sandbox mode, a user
 * signed in, the Market's billing service bound, and the started BillingServices run.
 */
class Host extends ExternalResource {
    static final String USER = "1001";
    static final String APP = "4242";
    static final String PRODUCT = "coin100";

    Application app;
    PaymentServer server;
    MarketBillingService market;
    PurchaseDatabase db;
    private final List<ActivityController<?>> mControllers = new ArrayList<ActivityController<?>>();
    private int mStartId;

    @Override
    protected void before() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new PaymentServer();
        market = new MarketBillingService(app);
        server.useAsProxy();
        server.addProduct(PRODUCT, "100 coins", 100);
        // Robolectric answers bindService for the Market's bind intent with this in-process
        // service, so the library talks to it instead of a real market.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.MarketBillingService.BIND")
                        .setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "MarketBillingService"), market);
        Map<String, String> options = new HashMap<String, String>();
        options.put("developmentMode", "sandbox");
        options.put("applicationId", APP);
        options.put("apiServer", "http://api-sb.talveren.net/api/rest");
        // initialize keeps the context that Authorizer and RR read, so it runs before sign-in and
        // before any test code.
        GreePlatform.initialize(app, options);
        SignIn.signIn(app, USER);
        db = new PurchaseDatabase(app);
    }

    static Intent caller(Class<?> screen) {
        // Carries both caller extras, USER and APP, which CallerInfo.initialize accepts.
        return new Intent(RuntimeEnvironment.getApplication(), screen)
                .putExtra(CallerInfo.KEY_USER_ID, USER).putExtra(CallerInfo.KEY_APP_ID, APP);
    }

    <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup drives create, start and resume; the controller is kept so after can end the
        // activity.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        mControllers.add(controller);
        return controller.get();
    }

    /**
     * Runs the main looper and the services started on it until done holds, for 5 s at most.
     */
    void settle(BooleanSupplier done) throws InterruptedException {
        // A 5 s wall-clock deadline; the loop fails with "timed out" rather than hanging.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            // Robolectric records startService calls without running them, so each one is built
            // and started here with a new startId, and the looper is idled again so work the
            // command posts runs before the next one.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                Robolectric.buildService(BillingService.class, started).create()
                        .startCommand(0, ++mStartId);
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The pause gives background threads, such as asynchronous HTTP requests, time to
            // finish before the next pass.
            Thread.sleep(20);
        }
    }

    boolean sent(String method) {
        // The requests list is scanned while holding market's monitor.
        synchronized (market) {
            return market.requests.stream()
                    .anyMatch(b -> method.equals(b.getString("BILLING_REQUEST")));
        }
    }

    /**
     * Ends the screens and lets the Market's service go, as the process would end.
     */
    @Override
    protected void after() {
        db.close();
        shadowOf(Looper.getMainLooper()).idle();
        for (ActivityController<?> controller : mControllers) {
            // Each screen goes through pause, stop and destroy in lifecycle order.
            controller.pause().stop().destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
        BillingService service = new BillingService();
        service.setContext(app);
        service.unbind();
        server.stop();
    }
}
