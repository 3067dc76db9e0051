/*
 * Reads the stored access token from the host's private gree_session preferences; a user has a
 * token exactly when that value is present.
 */
package net.talveren.asdk.core.auth;

import android.content.Context;
import android.content.SharedPreferences;

import net.talveren.asdk.core.Core;

/**
 * Reads the session that sign-in stored in the host app's preferences.
 */
public class Authorizer implements IAuthorizer {
    public static final String PREFERENCES = "gree_session";
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_ACCESS_TOKEN = "access_token";

    public static SharedPreferences getSession() {
        // Needs Core.setContext first; before it getContext is null and this call throws
        // NullPointerException.
        return Core.getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static String getAccessToken() {
        return getSession().getString(KEY_ACCESS_TOKEN, null);
    }

    @Override
    public boolean hasOAuthAccessToken() {
        // A missing key gives null, so cleared preferences answer false.
        return getAccessToken() != null;
    }
}
