/*
 * Ties the billing screens to sign-in. onCreate reads the URLs, lets the subclass check its input,
 * then either starts the screen or sends the user to sign in again.
 */
package net.talveren.asdk.billing;

import android.app.Activity;
import android.os.Bundle;

import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.auth.IAuthorizer;

/**
 * Base of the billing screens: the screen starts only for a user who is signed in.
 */
public abstract class AbstractAuthorizeActivity extends Activity {
    protected GreeBilling mGreeBilling;

    /**
     * Reads what the screen needs; false when it can't open.
     */
    protected abstract boolean setup();

    protected abstract void start();

    /**
     * Without an access token the user is sent to sign in again.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The URLs are read first so that setup and relogin can use them.
        BillingUrl.initialize();
        // When setup fails, onCreate just returns; any message or finish is up to the subclass.
        if (!setup()) {
            return;
        }
        if (Injector.getInstance(IAuthorizer.class).hasOAuthAccessToken()) {
            start();
        } else {
            // relogin also finishes this activity.
            BillingSetupActivity.relogin(this);
        }
    }
}
