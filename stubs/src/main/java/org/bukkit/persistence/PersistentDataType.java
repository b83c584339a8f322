package org.bukkit.persistence;

/** Stand-in for Bukkit's PersistentDataType: the Java type a stored value has. */
public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = of(Byte.class);
    PersistentDataType<String, String> STRING = of(String.class);
    PersistentDataType<Byte, Boolean> BOOLEAN = of(Boolean.class);

    Class<C> getComplexType();

    private static <T, C> PersistentDataType<T, C> of(Class<C> type) {
        return () -> type;
    }
}
