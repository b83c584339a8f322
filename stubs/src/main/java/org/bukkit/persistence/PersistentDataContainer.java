/*
 * Stores each value as given, keyed by the key's text, and ignores the data type on set; get gives
 * null when the stored value is not of the requested type, where Bukkit throws.
 */
package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

/** Stand-in for Bukkit's PersistentDataContainer: typed values under namespaced keys. */
public class PersistentDataContainer {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        values.put(key.toString(), value);
    }

    public <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object value = values.get(key.toString());
        return convert(value, type.getComplexType());
    }

    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C defaultValue) {
        C value = get(key, type);
        return value == null ? defaultValue : value;
    }

    public <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        return get(key, type) != null;
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    /** The stored values by key, for saving with the player's data. */
    public Map<String, Object> toMap() {
        return new LinkedHashMap<>(values);
    }

    public void putAll(Map<String, Object> stored) {
        values.putAll(stored);
    }

    public PersistentDataContainer copy() {
        PersistentDataContainer copy = new PersistentDataContainer();
        copy.values.putAll(values);
        return copy;
    }

    private static <C> C convert(Object value, Class<C> type) {
        if (value == null) return null;
        if (type.isInstance(value)) return type.cast(value);
        // Bytes come back from the saved player data as integers.
        if (value instanceof Number n && type == Byte.class) return type.cast(n.byteValue());
        return null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PersistentDataContainer other && values.equals(other.values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
