/*
 * A process-wide map from a Class key to one instance; bind replaces any earlier instance for the
 * same key.
 */
package net.talveren.asdk.core;

import java.util.HashMap;
import java.util.Map;

/**
 * Gives the instance bound to a type.
 */
public class Injector {
    private static final Map<Class<?>, Object> sBindings = new HashMap<Class<?>, Object>();

    public static <T> void bind(Class<T> type, T instance) {
        sBindings.put(type, instance);
    }

    public static <T> T getInstance(Class<T> type) {
        // Lookup is by exact Class, so an unbound type gives null, which cast passes through
        // unchanged.
        return type.cast(sBindings.get(type));
    }
}
