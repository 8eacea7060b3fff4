/*
 * Persists one SavedData type per instance in a DimensionDataStorage by encoding it with a Codec
 * under the tag key "data". computeIfAbsent and get build a SavedData.Factory whose constructor
 * and loader both pass their result through merk. merk records this instance in the static
 * class-keyed map. The static save then finds the codec through the runtime class of the data, so
 * an object can only be saved after one of those calls has created or returned an object of its
 * class. If two instances serve the same data class, the one used last wins.
 */
package b7port.b7_survival_skills;

import com.mojang.serialization.Codec;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

/**
 * Kleine CODEC-persistierte SavedData im DimensionDataStorage. Je Datenklasse wird
 * der zuletzt benutzte Speicher gemerkt, damit save() den passenden Codec findet.
 */
public final class B7Speicher<T extends SavedData> {

    /**
     * Shared across all instances and threads, and keyed by the concrete runtime class rather than
     * by T, so a subclass of the data type gets its own entry.
     */
    private static final Map<Class<?>, B7Speicher<?>> NACH_KLASSE = new ConcurrentHashMap<>();

    private final ResourceLocation id;
    private final Supplier<T> bau;
    private final Codec<T> codec;

    public B7Speicher(ResourceLocation id, Supplier<T> bau, Codec<T> codec) {
        this.id = id;
        this.bau = bau;
        this.codec = codec;
    }

    /** DataFixTypes wird nicht verwendet. */
    public B7Speicher(ResourceLocation id, Supplier<T> bau, Codec<T> codec, DataFixTypes typen) {
        this(id, bau, codec);
    }

    public ResourceLocation id() {
        return id;
    }

    public Supplier<T> constructor() {
        return bau;
    }

    public Codec<T> codec() {
        return codec;
    }

    /**
     * Builds the storage name from the id and flattens slashes. For example,
     * b7_survival:skills/stand becomes b7_survival_skills_stand.
     */
    private String name() {
        return id.getNamespace() + "_" + id.getPath().replace('/', '_');
    }

    /**
     * Records this instance for the object's class and returns the object unchanged; null passes
     * through without being recorded.
     */
    private T merk(T inhalt) {
        if (inhalt != null) {
            NACH_KLASSE.put(inhalt.getClass(), this);
        }
        return inhalt;
    }

    /** Fabrik mit welt-bewusster Deserialisierungs-Ops, gemerkt fuer spaeteres save(). */
    private SavedData.Factory<T> fabrik() {
        // The loader reads the same "data" key that save writes, using registry-aware ops from the
        // provider; getOrThrow turns a decode failure into an exception instead of a default
        // object.
        return new SavedData.Factory<>(
                () -> merk(bau.get()),
                (tag, provider) -> merk(codec
                        .parse(provider.createSerializationContext(NbtOps.INSTANCE), tag.get("data"))
                        .getOrThrow()),
                null
        );
    }

    public static SavedData computeIfAbsent(DimensionDataStorage speicher, B7Speicher t) {
        // merk runs again on the result, so an object the storage returns from its cache, where
        // neither factory lambda runs, is also recorded for save.
        return t.merk(speicher.computeIfAbsent(t.fabrik(), t.name()));
    }

    public static SavedData get(DimensionDataStorage speicher, B7Speicher t) {
        // If get yields null, merk records nothing and null is returned.
        return t.merk(speicher.get(t.fabrik(), t.name()));
    }

    /** Serialisiert ueber den fuer diese Klasse gemerkten Speicher; unbekannte Klassen werfen. */
    public static CompoundTag save(SavedData daten, CompoundTag tag, HolderLookup.Provider provider) {
        B7Speicher t = NACH_KLASSE.get(daten.getClass());
        if (t == null) {
            throw new IllegalStateException("B7Speicher: kein Typ fuer " + daten.getClass().getName());
        }
        // The raw B7Speicher type makes getOrThrow return Object, hence the cast; an encode
        // failure throws before put, leaving the tag without a data entry.
        tag.put("data", (Tag) t.codec
                .encodeStart(provider.createSerializationContext(NbtOps.INSTANCE), daten)
                .getOrThrow());
        return tag;
    }
}
