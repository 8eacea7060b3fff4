package de.calsator.neofab.neoforge.registries;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/** Ein Eintrag eines Registers, der erst gefüllt wird, wenn NeoFab die Registrierung auslöst. */
public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    protected final ResourceKey<R> key;
    private T value;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = Objects.requireNonNull(key);
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, Identifier id) {
        return create(ResourceKey.create(registryKey, id));
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<R> key) {
        return new DeferredHolder<>(key);
    }

    /** Der Wert; vor der Registrierung ein Fehler. */
    @Override
    public T get() {
        if (value == null) {
            throw new NullPointerException("Register-Eintrag noch nicht gebunden: " + key);
        }
        return value;
    }

    /** Wie {@link #get()}, unter dem Namen des Spiels. */
    @Override
    public T value() {
        return get();
    }

    @Override
    public boolean isBound() {
        return value != null;
    }

    @Override
    public Optional<ResourceKey<R>> unwrapKey() {
        return Optional.of(key);
    }

    /** Tags vergibt erst das Spiel beim Laden der Daten; der aufgeschobene Eintrag trägt keine. */
    @Override
    public Stream<TagKey<R>> tags() {
        return Stream.empty();
    }

    /** Setzt den Wert, den die Registrierung erzeugt hat. */
    void bind(T value) {
        this.value = value;
    }

    public ResourceKey<R> getKey() {
        return key;
    }

    public Identifier getId() {
        return key.identifier();
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj || obj instanceof DeferredHolder<?, ?> other && key.equals(other.key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + key + "}";
    }
}
