/*
 * Wraps the platform progress dialog with an init that sets title, message and cancelability in
 * one call before show.
 */
package net.talveren.asdk.core.ui;

import android.content.Context;

/**
 * The library's progress dialog.
 */
public class ProgressDialog extends android.app.ProgressDialog {
    public ProgressDialog(Context context) {
        super(context);
    }

    public void init(CharSequence title, CharSequence message, boolean cancelable) {
        setTitle(title);
        setMessage(message);
        setCancelable(cancelable);
    }
}
