/*
 * A static string map of host options. putAll merges, so keys absent from a later map keep their
 * older values, and get returns null for unknown keys.
 */
package net.talveren.asdk.core.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The host app's options, filled by GreePlatform.initialize.
 */
public class CoreData {
    private static final Map<String, String> sData = new HashMap<String, String>();

    public static String get(String key) {
        return sData.get(key);
    }

    public static void putAll(Map<String, String> data) {
        sData.putAll(data);
    }
}
