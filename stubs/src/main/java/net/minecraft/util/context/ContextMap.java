// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.util.context;

import java.util.IdentityHashMap;
import java.util.Map;

/** Values by ContextKey. */
public final class ContextMap {
    private final Map<ContextKey<?>, Object> params;

    ContextMap(Map<ContextKey<?>, Object> params) {
        this.params = params;
    }

    public boolean has(ContextKey<?> key) {
        return params.containsKey(key);
    }

    @SuppressWarnings("unchecked")
    public <T> T getOptional(ContextKey<T> key) {
        return (T) params.get(key);
    }

    public <T> T getValue(ContextKey<T> key) {
        T value = getOptional(key);
        if (value == null) throw new java.util.NoSuchElementException(key.name().toString());
        return value;
    }

    public static final class Builder {
        private final Map<ContextKey<?>, Object> params = new IdentityHashMap<>();

        public <T> Builder withParameter(ContextKey<T> key, T value) {
            params.put(key, value);
            return this;
        }

        public <T> Builder withOptionalParameter(ContextKey<T> key, T value) {
            if (value == null) params.remove(key);
            else params.put(key, value);
            return this;
        }

        /**
         * The game's ContextMap also throws when a parameter is outside the key set's allowed
         * keys; this stub checks only that required keys are present.
         */
        public ContextMap create(ContextKeySet keys) {
            for (ContextKey<?> key : keys.required()) {
                if (!params.containsKey(key)) throw new IllegalArgumentException("Missing required parameters: " + key);
            }
            return new ContextMap(new IdentityHashMap<>(params));
        }
    }
}
