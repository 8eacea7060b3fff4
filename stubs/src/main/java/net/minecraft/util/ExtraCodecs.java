// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.util;

public class ExtraCodecs {
    // Added by the client stand-in (the id mappers NeoFab's model registration events fill); the
    // owner's version wins at merge.
    /** Ids bound to values after the codec is made. */
    public static class LateBoundIdMapper<I, V> {
        private final java.util.Map<I, V> values = new java.util.LinkedHashMap<>();

        public LateBoundIdMapper<I, V> put(I id, V value) {
            values.put(id, value);
            return this;
        }

        public V putIfAbsent(I id, V value) {
            return values.putIfAbsent(id, value);
        }
    }
}
