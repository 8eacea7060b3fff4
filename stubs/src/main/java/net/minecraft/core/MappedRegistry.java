// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.core;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

/** A registry that keeps its entries in maps, in registration order. */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<T> byNumber = new ArrayList<>();
    private final Map<TagKey<T>, HolderSet.Named<T>> tags = new LinkedHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        // Unlike the game's registry, this stub has no frozen state, so it accepts writes at any
        // time. It also does not reject a value already registered under another key. Such a value
        // then sits twice in byNumber, getId gives its first number, and byValue points at the
        // newer holder.
        Holder.Reference<T> reference = byId.get(entryKey.identifier());
        if (reference != null && reference.isBound()) {
            throw new IllegalStateException("Adding duplicate key '" + entryKey + "' to registry");
        }
        if (reference == null) {
            reference = new Holder.Reference<>(this, entryKey, value);
            byId.put(entryKey.identifier(), reference);
        } else {
            reference.bindValue(value);
        }
        byValue.put(value, reference);
        byNumber.add(value);
        // As in the game, a block item that registers gives its block its item form.
        if (value instanceof net.minecraft.world.item.BlockItem blockItem) blockItem.getBlock().setItem(blockItem);
        return reference;
    }

    /** Sets the members of a tag; their holders report it from then on. */
    public void bindTag(TagKey<T> tag, List<Holder<T>> members) {
        tags.computeIfAbsent(tag, HolderSet.Named::new).bind(members);
        for (Holder.Reference<T> reference : byId.values()) {
            List<TagKey<T>> own = new ArrayList<>(reference.tags().toList());
            own.remove(tag);
            if (members.stream().anyMatch(h -> h.isBound() && reference.isBound() && h.value() == reference.value())) own.add(tag);
            reference.bindTags(own);
        }
    }

    @Override
    public Identifier getKey(T value) {
        Holder.Reference<T> reference = byValue.get(value);
        return reference == null ? null : reference.key().identifier();
    }

    @Override
    public Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }

    @Override
    public int getId(T value) {
        return byNumber.indexOf(value);
    }

    @Override
    public T byId(int id) {
        return id >= 0 && id < byNumber.size() ? byNumber.get(id) : null;
    }

    @Override
    public int size() {
        return byValue.size();
    }

    @Override
    public T getValue(Identifier id) {
        Holder.Reference<T> reference = id == null ? null : byId.get(id);
        return reference != null && reference.isBound() ? reference.value() : null;
    }

    @Override
    public T getValue(ResourceKey<T> entryKey) {
        return entryKey == null ? null : getValue(entryKey.identifier());
    }

    @Override
    public Optional<Holder.Reference<T>> get(Identifier id) {
        return Optional.ofNullable(byId.get(id));
    }

    @Override
    public Optional<Holder.Reference<T>> get(ResourceKey<T> entryKey) {
        return get(entryKey.identifier());
    }

    @Override
    public Optional<HolderSet.Named<T>> get(TagKey<T> tag) {
        return Optional.ofNullable(tags.get(tag));
    }

    @Override
    public HolderSet.Named<T> getOrThrow(TagKey<T> tag) {
        // An unknown tag is created here as an empty set and kept, whereas the game's lookup
        // throws for a tag it does not have.
        return tags.computeIfAbsent(tag, HolderSet.Named::new);
    }

    @Override
    public Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) {
        HolderSet.Named<T> set = tags.get(tag);
        return set == null ? List.of() : set.contents();
    }

    @Override
    public boolean containsKey(Identifier id) {
        Holder.Reference<T> reference = byId.get(id);
        return reference != null && reference.isBound();
    }

    @Override
    public Set<Identifier> keySet() {
        Set<Identifier> keys = new LinkedHashSet<>();
        byId.forEach((id, reference) -> {
            if (reference.isBound()) keys.add(id);
        });
        return keys;
    }

    @Override
    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Set<Map.Entry<ResourceKey<T>, T>> entries = new LinkedHashSet<>();
        byId.values().forEach(reference -> {
            if (reference.isBound()) entries.add(new AbstractMap.SimpleImmutableEntry<>(reference.key(), reference.value()));
        });
        return entries;
    }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> reference = byValue.get(value);
        return reference != null ? reference : Holder.direct(value);
    }

    @Override
    public Stream<Holder.Reference<T>> listElements() {
        return byId.values().stream().filter(Holder.Reference::isBound);
    }

    @Override
    public Stream<HolderSet.Named<T>> listTags() {
        return tags.values().stream();
    }

    @Override
    public Iterator<T> iterator() {
        return byNumber.iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key.identifier() + "]";
    }
}
