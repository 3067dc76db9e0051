/*
 * Resolves string resource ids by name in the host package at run time.
 */
package net.talveren.asdk.core;

import android.content.Context;

/**
 * Looks resources up by name in the host app, so that the library needs no R of its own.
 */
public class RR {
    public static int string(String name) {
        Context context = Core.getContext();
        // getIdentifier answers 0 when no such name exists, and that 0 is returned as is.
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }
}
