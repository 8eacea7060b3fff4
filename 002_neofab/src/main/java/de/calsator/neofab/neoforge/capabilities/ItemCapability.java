/*
 * Interns item capabilities by identifier, like the block variant, but in its own map, so an item
 * and a block capability may share a name without colliding. The caller always gives the context
 * class explicitly.
 */
package de.calsator.neofab.neoforge.capabilities;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

/** Eine Fähigkeit, die ein Gegenstandsstapel (mit Kontext) anbietet. */
public final class ItemCapability<T, C> {
    private static final Map<Identifier, ItemCapability<?, ?>> ALLE = new ConcurrentHashMap<>();

    private final Identifier name;
    private final Class<T> typeClass;
    private final Class<C> contextClass;

    private ItemCapability(Identifier name, Class<T> typeClass, Class<C> contextClass) {
        this.name = name;
        this.typeClass = typeClass;
        this.contextClass = contextClass;
    }

    @SuppressWarnings("unchecked")
    public static <T, C> ItemCapability<T, C> create(Identifier name, Class<T> typeClass, Class<C> contextClass) {
        // The first call for a name wins; later calls return that object regardless of the class
        // arguments they pass.
        return (ItemCapability<T, C>) ALLE.computeIfAbsent(name, n -> new ItemCapability<>(n, typeClass, contextClass));
    }

    public Identifier name() {
        return name;
    }

    public Class<T> typeClass() {
        return typeClass;
    }

    public Class<C> contextClass() {
        return contextClass;
    }
}
