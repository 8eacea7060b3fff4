/*
 * Keeps one shared instance per identifier in a concurrent map, so every caller asking for the
 * same name gets the same object. The first create call for a name fixes its classes, and later
 * calls only look it up. createSided fixes the context class to Direction.
 */
package de.calsator.neofab.neoforge.capabilities;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

/** Eine Fähigkeit, die ein Block an einer Stelle (mit Kontext, etwa der Seite) anbietet. */
public final class BlockCapability<T, C> {
    private static final Map<Identifier, BlockCapability<?, ?>> ALLE = new ConcurrentHashMap<>();

    private final Identifier name;
    private final Class<T> typeClass;
    private final Class<C> contextClass;

    private BlockCapability(Identifier name, Class<T> typeClass, Class<C> contextClass) {
        this.name = name;
        this.typeClass = typeClass;
        this.contextClass = contextClass;
    }

    @SuppressWarnings("unchecked")
    public static <T, C> BlockCapability<T, C> create(Identifier name, Class<T> typeClass, Class<C> contextClass) {
        // computeIfAbsent creates atomically, so racing calls still share one instance; if the
        // name already exists with other classes, the unchecked cast returns that object without
        // noticing the mismatch.
        return (BlockCapability<T, C>) ALLE.computeIfAbsent(name, n -> new BlockCapability<>(n, typeClass, contextClass));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T, C> BlockCapability<T, C> createSided(Identifier name, Class<? super T> typeClass) {
        // The raw cast lets a Class<? super T> stand in for Class<T>, so the raw
        // ResourceHandler.class can back a ResourceHandler<FluidResource> capability.
        return (BlockCapability<T, C>) create(name, (Class) typeClass, net.minecraft.core.Direction.class);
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
