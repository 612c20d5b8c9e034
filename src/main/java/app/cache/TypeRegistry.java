/*
 * Keeps DrawCache instances in a concurrent map keyed by lowercased type name, filled through
 * register.
 */
package app.cache;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Lowercase type name → {@link DrawCache} instance.
 */
public final class TypeRegistry {

    public final ConcurrentHashMap entries = new ConcurrentHashMap();

    public final void register(String name, DrawCache cache) {
        // With the English locale, "Foo" and "FOO" share the key "foo", so a later register
        // replaces the earlier cache.
        String key = name.toLowerCase(Locale.ENGLISH);
        entries.put(key, cache);
    }
}
