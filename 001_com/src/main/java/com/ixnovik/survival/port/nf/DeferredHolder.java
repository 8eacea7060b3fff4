/*
 * Adapts a Forge RegistryObject, plus the key of its registry, into one Supplier-shaped handle.
 * Every accessor resolves through the RegistryObject on each call and nothing is cached, so the
 * answers change once the entry is registered. The registry key is needed only to build
 * ResourceKeys and, in equals, to tell apart same-id entries of different registries.
 */
package com.ixnovik.survival.port.nf;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraftforge.registries.RegistryObject;

/**
 * Source-compat wrapper around {@link RegistryObject} exposing a
 * {@code DeferredHolder} surface:
 *
 * <ul>
 *   <li>{@link #get()} / {@link #value()} — the resolved registry entry.
 *   <li>{@link #getId()} — registry id as a {@link ResourceLocation}.
 *   <li>{@link #getKey()} / {@link #unwrapKey()} — registry {@link ResourceKey}.
 *   <li>{@link #isBound()} — registry entry has been registered.
 *   <li>{@link #is(ResourceLocation)}, {@link #is(ResourceKey)}, {@link #is(TagKey)} —
 *       identity / key / tag matching.
 *   <li>{@link #getDelegate()} — underlying {@link Holder}.
 *   <li>{@link #forge()} — escape hatch to the raw Forge {@link RegistryObject}.
 * </ul>
 *
 * <p>Equality is based on the registry id + registry, hashing on the registry id, so two
 * holders pointing at the same entry compare equal regardless of construction path.
 */
public class DeferredHolder<R, T extends R> implements Supplier<T> {
    /**
     * Used by getKey and equals; the id itself always comes from object.
     */
    private final ResourceKey<? extends Registry<R>> registryKey;
    protected final RegistryObject<T> object;

    protected DeferredHolder(ResourceKey<? extends Registry<R>> registryKey, RegistryObject<T> object) {
        this.registryKey = registryKey;
        this.object = object;
    }

    /**
     * @return the registered entry
     */
    @Override
    public T get() {
        return object.get();
    }

    /** Alias of {@link #get()}. */
    public T value() {
        return object.get();
    }

    /**
     * @return the registry id
     */
    public ResourceLocation getId() {
        return this.object.getId();
    }

    /**
     * @return the {@link ResourceKey} of this entry in its registry
     */
    public ResourceKey<R> getKey() {
        // A new ResourceKey is built on each call from registryKey and the object's id.
        return ResourceKey.m_135785_(registryKey, object.getId());
    }

    /**
     * @return the {@link ResourceKey} of this entry, wrapped in an optional.
     */
    public Optional<ResourceKey<R>> unwrapKey() {
        // Optional.of means this is never empty; a null key would throw instead.
        return Optional.of(getKey());
    }

    public boolean isBound() {
        return object.isPresent();
    }

    public boolean is(ResourceLocation other) {
        // Compares the full id, namespace included.
        return this.object.getId().equals(other);
    }

    public boolean is(ResourceKey<R> other) {
        return this.getKey().equals(other);
    }

    /** @return true if the given {@link TagKey} contains this entry. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public boolean is(TagKey<R> other) {
        // An unbound entry has an empty holder and yields false here instead of throwing. The raw
        // cast lets the holder be queried with this TagKey type.
        return object.getHolder()
                .map(h -> ((Holder) h).m_203656_(other))
                .orElse(false);
    }

    /**
     * @return the underlying {@link Holder} delegate; the {@link RegistryObject#getHolder()}
     *  optional gets unwrapped and an {@link IllegalStateException} surfaces if the entry
     *  hasn't been registered yet.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Holder<R> getDelegate() {
        return (Holder) object.getHolder().orElseThrow(
                () -> new IllegalStateException("Unbound: " + getId()));
    }

    /**
     * Escape hatch for code that needs the raw Forge {@link RegistryObject}. Use sparingly;
     * prefer the {@link Supplier}-shaped accessors above.
     */
    public RegistryObject<T> forge() {
        return object;
    }

    @Override
    public boolean equals(Object obj) {
        // instanceof matches any subclass, so a DeferredItem and a plain DeferredHolder for the
        // same id and registry are equal.
        return this == obj || (obj instanceof DeferredHolder<?, ?> other
                && other.object.getId().equals(object.getId())
                && other.registryKey.equals(registryKey));
    }

    @Override
    public int hashCode() {
        // Hashing on the id alone stays consistent with equals, since equal holders share an id;
        // same-id entries in different registries only collide.
        return object.getId().hashCode();
    }

    @Override
    public String toString() {
        // The output uses m_135782_ of the registry key followed by the id.
        return "DeferredHolder{" + registryKey.m_135782_() + " / " + object.getId() + "}";
    }
}
