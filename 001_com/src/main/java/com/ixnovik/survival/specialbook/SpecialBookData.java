/*
 * Holds a player's learned special books as canonical stable-id strings plus a revision counter,
 * with one codec for saved data and a compact bitset codec for the network. Every construction
 * path runs through the compact constructor, which parses, deduplicates and sorts the ids, drops
 * unparseable entries and upgrades the schema number. learn returns a new instance with the
 * revision raised by one.
 */
package com.ixnovik.survival.specialbook;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public record SpecialBookData(int schemaVersion, Set<String> learned, long revision) {
    public static final int CURRENT_SCHEMA = 2;
    public static final int WIRE_FORMAT = 2;
    /**
     * Saved as a sorted list so the output order is stable; loaded into an insertion-ordered set
     * that the constructor then re-sorts.
     */
    private static final Codec<Set<String>> LEARNED_CODEC = Codec.STRING.listOf()
            .xmap(LinkedHashSet::new, set -> set.stream().sorted().toList());

    /**
     * Missing fields default to schema 0, no books and revision 0; schema 0 is accepted and
     * rewritten to CURRENT_SCHEMA.
     */
    public static final MapCodec<SpecialBookData> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.INT.optionalFieldOf("schema_version", 0).forGetter(SpecialBookData::schemaVersion),
            LEARNED_CODEC.optionalFieldOf("learned", Set.of()).forGetter(SpecialBookData::learned),
            Codec.LONG.optionalFieldOf("revision", 0L).forGetter(SpecialBookData::revision)
    ).apply(instance, SpecialBookData::new));

    /**
     * Packs the learned flags into two longs, 128 bits in all; the read order of format, lower,
     * upper and revision must match encode exactly.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SpecialBookData> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public SpecialBookData decode(RegistryFriendlyByteBuf buffer) {
                    int wireFormat = buffer.readVarInt();
                    if (wireFormat != WIRE_FORMAT) {
                        throw new IllegalArgumentException(
                                "unsupported DTC special-book wire format " + wireFormat);
                    }
                    long lower = buffer.readLong();
                    long upper = buffer.readLong();
                    long revision = buffer.readVarLong();
                    Set<String> learned = new LinkedHashSet<>();
                    for (SpecialBookSeries series : SpecialBookSeries.values()) {
                        for (int band = 1; band <= 7; band++) {
                            SpecialBookId id = new SpecialBookId(series, band);
                            // The bit index is series ordinal × 7 + band − 1, so reordering
                            // SpecialBookSeries constants changes the meaning of every transmitted
                            // bit; ordinal 9, band 3 gives bit 65, which is bit 1 of upper.
                            int bit = series.ordinal()
                                    * 7
                                    + band - 1;
                            long word = bit < Long.SIZE ? lower : upper;
                            long mask = bit < Long.SIZE ? 1L << bit : 1L << (bit - Long.SIZE);
                            if ((word & mask) != 0L) {
                                learned.add(id.stableId());
                            }
                        }
                    }
                    // The schema number passed here is overwritten with CURRENT_SCHEMA by the
                    // constructor.
                    return new SpecialBookData(WIRE_FORMAT, learned, revision);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buffer, SpecialBookData data) {
                    long lower = 0L;
                    long upper = 0L;
                    for (SpecialBookId id : data.learnedIds()) {
                        int bit = id.series().ordinal()
                                * 7
                                + id.band() - 1;
                        if (bit < Long.SIZE) {
                            lower |= 1L << bit;
                        } else {
                            upper |= 1L << (bit - Long.SIZE);
                        }
                    }
                    buffer.writeVarInt(WIRE_FORMAT);
                    buffer.writeLong(lower);
                    buffer.writeLong(upper);
                    buffer.writeVarLong(data.revision());
                }
            };

    public SpecialBookData {
        if (schemaVersion < 0 || schemaVersion > CURRENT_SCHEMA) {
            throw new IllegalArgumentException("unsupported DTC special-book schema " + schemaVersion);
        }
        if (learned == null) {
            throw new IllegalArgumentException("learned special books must not be null");
        }
        if (revision < 0L) {
            throw new IllegalArgumentException("special-book revision must be non-negative");
        }
        // Passes on how many incoming entries SpecialBookRetirement.withdrawn flags, counted
        // before canonicalisation.
        SpecialBookRetirement.dropped("special-book learning",
                (int) learned.stream().filter(SpecialBookRetirement::withdrawn).count());
        Set<String> canonical = new LinkedHashSet<>();
        // Entries that SpecialBookId.parse rejects are discarded without error and duplicates
        // collapse, so the stored set is sorted and unique.
        learned.stream().map(SpecialBookId::parse).flatMap(Optional::stream)
                .sorted().forEach(id -> canonical.add(id.stableId()));
        learned = Collections.unmodifiableSet(canonical);
        // Any accepted older schema number is upgraded here, so every instance reports
        // CURRENT_SCHEMA.
        schemaVersion = CURRENT_SCHEMA;
    }

    public static SpecialBookData empty() { return new SpecialBookData(CURRENT_SCHEMA, Set.of(), 0L); }

    public boolean has(SpecialBookId id) { return learned.contains(id.stableId()); }

    public int count(SpecialBookSeries series) {
        int count = 0;
        // Only bands 1 through 7 are counted, matching the seven bits per series in the wire
        // format.
        for (int band = 1; band <= 7; band++) {
            if (has(new SpecialBookId(series, band))) count++;
        }
        return count;
    }

    public boolean complete(SpecialBookSeries series) {
        return count(series) == 7;
    }

    public SpecialBookData learn(SpecialBookId id) {
        // An already-known id or a revision at Long.MAX_VALUE returns this instance unchanged, so
        // the revision never overflows and stays non-negative.
        if (has(id) || revision == Long.MAX_VALUE) return this;
        LinkedHashSet<String> next = new LinkedHashSet<>(learned);
        next.add(id.stableId());
        return new SpecialBookData(CURRENT_SCHEMA, next, revision + 1L);
    }

    public List<SpecialBookId> learnedIds() {
        // Re-parses the stored strings into ids in sorted order; encode builds its bitset from
        // this list.
        return learned.stream().map(SpecialBookId::parse).flatMap(Optional::stream).sorted().toList();
    }
}
