// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.core;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiFunction;
import java.util.stream.Stream;

/** A value, possibly registered under a key and carrying tags. */
public interface Holder<T> {
    T value();

    boolean isBound();

    Optional<ResourceKey<T>> unwrapKey();

    Stream<TagKey<T>> tags();

    default boolean is(TagKey<T> tag) {
        return tags().anyMatch(tag::equals);
    }

    default boolean is(Identifier id) {
        return unwrapKey().map(k -> k.identifier().equals(id)).orElse(false);
    }

    default boolean is(ResourceKey<T> key) {
        return unwrapKey().map(key::equals).orElse(false);
    }

    default boolean is(Holder<T> other) {
        return value() == other.value();
    }

    default String getRegisteredName() {
        return unwrapKey().map(k -> k.identifier().toString()).orElse("[unregistered]");
    }

    /**
     * NeoForge's data-map lookup on holders, which NeoFab injects when it starts: it sets
     * DATA_MAPS to its lookup (holder, NeoFab's DataMapType) -> the loaded value or null; before that no value.
     */
    AtomicReference<BiFunction<Holder<?>, DataMapKey<?, ?>, Object>> DATA_MAPS = new AtomicReference<>((holder, type) -> null);

    @SuppressWarnings("unchecked")
    default <A> A getData(DataMapKey<T, A> dataMapType) {
        return (A) DATA_MAPS.get().apply(this, dataMapType);
    }

    /** What the game knows of a data-map type: the registry's entry type R and the value type A. */
    interface DataMapKey<R, A> {
    }

    static <T> Holder<T> direct(T value) {
        return new Direct<>(value);
    }

    /** An unregistered value. */
    record Direct<T>(T value) implements Holder<T> {
        @Override
        public boolean isBound() {
            return true;
        }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.empty();
        }

        @Override
        public Stream<TagKey<T>> tags() {
            return Stream.empty();
        }
    }

    /** A registered value: its key, owner and tags. */
    class Reference<T> implements Holder<T> {
        private final HolderOwner<T> owner;
        private final ResourceKey<T> key;
        private T value;
        private Set<TagKey<T>> tags = new HashSet<>();

        public Reference(HolderLookup.RegistryLookup<T> owner, ResourceKey<T> key, T value) {
            this.owner = owner;
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() {
            return key;
        }

        public HolderLookup.RegistryLookup<T> owner() {
            return (HolderLookup.RegistryLookup<T>) owner;
        }

        @Override
        public T value() {
            if (value == null) throw new IllegalStateException("Trying to access unbound value '" + key + "'");
            return value;
        }

        @Override
        public boolean isBound() {
            return value != null;
        }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() {
            return Optional.of(key);
        }

        @Override
        public Stream<TagKey<T>> tags() {
            return tags.stream();
        }

        public void bindValue(T value) {
            this.value = value;
        }

        public void bindTags(java.util.Collection<TagKey<T>> tags) {
            this.tags = new HashSet<>(tags);
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
