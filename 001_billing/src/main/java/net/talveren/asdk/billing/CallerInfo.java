/*
 * Keeps the user and app ids passed in by the launching intent in static fields, so the billing
 * classes can read them later. initialize has to succeed first. The other methods read what it
 * stored, compare the user with the platform's local user, or format the ids as a purchase
 * payload.
 */
package net.talveren.asdk.billing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.core.GLog;
import net.talveren.asdk.core.RR;

public class CallerInfo {
    private static final String TAG = CallerInfo.class.getSimpleName();

    static final String KEY_USER_ID = "user_id";
    static final String KEY_APP_ID = "app_id";

    private static String sUserId;
    private static String sAppId;

    /**
     * Both fields are assigned even when the result is false, so one id may be set while the other
     * stays null. Both must be present to return true.
     */
    public static boolean initialize(Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            sUserId = bundle.getString(KEY_USER_ID);
            sAppId = bundle.getString(KEY_APP_ID);
            if (sUserId != null && sAppId != null) {
                return true;
            }
        }
        GLog.e(TAG, "extras has not contained userId and appId.");
        return false;
    }

    static String getUserId() {
        return sUserId;
    }

    static String getAppId() {
        return sAppId;
    }

    /**
     * False when there is no local user or when it differs from the id the intent supplied.
     */
    static boolean isValidUserId() {
        String userId = GreePlatform.getLocalUserId();
        if (userId != null) {
            if (userId.equals(sUserId))
                return true;
        }
        return false;
    }

    /**
     * Example: user 12 and app 34 give "user_id=12,app_id=34".
     */
    static String getDeveloperPayload() {
        StringBuilder sb = new StringBuilder();
        sb.append(KEY_USER_ID).append("=").append(sUserId);
        sb.append(",").append(KEY_APP_ID).append("=").append(sAppId);
        return sb.toString();
    }

    static void showIntentError(Context context, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(context.getString(RR.string("gree_alert_error_title")))
                .setMessage(context.getString(RR.string("gree_alert_system_error_message")))
                .setPositiveButton(context.getString(android.R.string.ok), listener)
                .setCancelable(false)
                .create()
                .show();
    }
}
