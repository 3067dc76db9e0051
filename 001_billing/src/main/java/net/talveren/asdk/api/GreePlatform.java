/*
 * Stores the host app's context and options in the core's shared state and binds the authorizer;
 * it also reads the signed-in user from the session.
 */
package net.talveren.asdk.api;

import android.content.Context;

import java.util.Map;

import net.talveren.asdk.core.Core;
import net.talveren.asdk.core.Injector;
import net.talveren.asdk.core.auth.Authorizer;
import net.talveren.asdk.core.auth.IAuthorizer;
import net.talveren.asdk.core.util.CoreData;

/**
 * The library's entry point. The host app calls initialize once, before any screen opens.
 */
public class GreePlatform {
    /**
     * Options: developmentMode and serverUrlSuffix (BillingUrl), applicationId (the app's URL
     * scheme) and apiServer (the API server's address, such as http://api-sb.talveren.net).
     */
    public static void initialize(Context context, Map<String, String> options) {
        // The context is set before anything else so that later core calls have one.
        Core.setContext(context);
        CoreData.putAll(options);
        // The billing screens look up IAuthorizer through the Injector, so they depend on this
        // call having run.
        Injector.bind(IAuthorizer.class, new Authorizer());
    }

    /**
     * The signed-in user's id, or null when nobody is signed in.
     */
    public static String getLocalUserId() {
        // This is the session's KEY_USER_ID value, with null as the default.
        return Authorizer.getSession().getString(Authorizer.KEY_USER_ID, null);
    }
}
