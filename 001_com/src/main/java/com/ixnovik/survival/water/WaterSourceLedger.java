/*
 * Persists per-level water-source records keyed by block position. Each record counts remaining
 * portions against a capacity and notes whether tap water that filled it came clean or dirty.
 * Entries are immutable, so every change puts a new Entry in the map and calls setDirty so the
 * level saves it. Loading through CODEC normalizes each entry into the current schema. An entry is
 * reset whenever the block id at its position differs, so consuming and refilling always apply to
 * the block currently there.
 */
package com.ixnovik.survival.water;

import com.ixnovik.survival.DtcSurvivalMod;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public final class WaterSourceLedger extends SavedData {
    /**
     * Entries saved without schema_version decode as this value, and normalized then rewrites
     * every loaded entry to CURRENT_SCHEMA.
     */
    private static final int LEGACY_SCHEMA = 1;
    public static final int CURRENT_SCHEMA = 3;
    /** Supply quality of tap water; empty when not set. */
    public static final String SUPPLY_NONE = "";
    public static final String SUPPLY_CLEAN = "clean";
    public static final String SUPPLY_DIRTY = "dirty";

    /**
     * The saved form is a map from position key to Entry. Decoding goes through the private
     * constructor, which normalizes every entry.
     */
    static final Codec<WaterSourceLedger> CODEC = Codec.<String, Entry>unboundedMap(
            Codec.STRING,
            Entry.CODEC).xmap(WaterSourceLedger::new, ledger -> ledger.entries);
    public static final SavedDataType<WaterSourceLedger> TYPE = new SavedDataType<>(
            DtcSurvivalMod.id("water_sources"),
            WaterSourceLedger::new,
            CODEC,
            null);

    /**
     * Keys are pos.asLong() written as a decimal string.
     */
    private final Map<String, Entry> entries = new HashMap<>();

    public WaterSourceLedger() {
    }

    private WaterSourceLedger(Map<String, Entry> entries) {
        entries.forEach((key, entry) -> this.entries.put(key, entry.normalized()));
    }

    public static WaterSourceLedger get(ServerLevel level) {
        // Loads the ledger from level storage, or creates an empty one on first use.
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    /** Returns the entry at pos, replacing it with a full one when the block there changed. */
    public Entry getOrCreate(BlockPos pos, String blockId, String sourceType, int capacity) {
        String key = key(pos);
        Entry current = this.entries.get(key);
        // Any block id change discards the old record, including its playerPlaced flag and supply
        // quality.
        if (current != null && current.blockId().equals(blockId)) {
            return current;
        }
        // A negative capacity becomes 0, so a new entry never has negative portions; for example,
        // -3 gives 0 of 0.
        int usable = Math.max(0, capacity);
        Entry created = new Entry(CURRENT_SCHEMA, blockId, sourceType, usable, usable, false);
        this.entries.put(key, created);
        setDirty();
        return created;
    }

    public void markPlayerPlaced(BlockPos pos, String blockId, String sourceType) {
        // Player-placed entries start at 0 of 0 and replace any existing entry. setDirty runs only
        // when the old entry differs, since records compare by value.
        Entry entry = new Entry(CURRENT_SCHEMA, blockId, sourceType, 0, 0, true);
        if (!entry.equals(this.entries.put(key(pos), entry))) {
            setDirty();
        }
    }

    public boolean consume(BlockPos pos, String blockId, String sourceType, int capacity, int portions) {
        // Zero or negative portions succeed without touching any entry.
        if (portions <= 0) {
            return true;
        }
        Entry entry = getOrCreate(pos, blockId, sourceType, capacity);
        // Too few portions leave the entry unchanged and return false; for example, 2 remaining
        // with 3 requested.
        if (entry.remaining() < portions) {
            return false;
        }
        // Only remaining drops; capacity, flags and supply quality are carried over.
        this.entries.put(
                key(pos),
                new Entry(
                        CURRENT_SCHEMA,
                        entry.blockId(),
                        entry.sourceType(),
                        entry.remaining() - portions,
                        entry.capacity(),
                        entry.playerPlaced(),
                        entry.supplyQuality()));
        setDirty();
        return true;
    }

    /**
     * Refills the tap-fed source to full. The filling is dirty when the supply
     * is dirty, or when hostileColumn is set and the old entry was not clean
     * tap water of the same block.
     */
    public Entry refillFromTap(
            BlockPos blockPos,
            String blockId,
            String sourceType,
            int maxPortions,
            boolean dirtySupply,
            boolean hostileColumn) {
        if (maxPortions <= 0) {
            throw new IllegalArgumentException("tap refill needs positive portions");
        }
        String key = key(blockPos);
        Entry existing = this.entries.get(key);
        // playerPlaced and the column check both depend on the old entry holding the same block.
        boolean sameBlock = existing != null && existing.blockId().equals(blockId);
        // With hostileColumn set, only an existing clean entry of the same block stays clean; a
        // different block, or an entry that is unset or dirty, turns the refill dirty.
        boolean columnChange = hostileColumn && (!sameBlock || !existing.cleanTapWater());
        boolean dirty = dirtySupply || columnChange;
        Entry refilled = new Entry(
                CURRENT_SCHEMA,
                blockId,
                sourceType,
                maxPortions,
                maxPortions,
                sameBlock && existing.playerPlaced(),
                dirty ? SUPPLY_DIRTY : SUPPLY_CLEAN);
        // put returns the old entry, so setDirty runs only when the refill actually changed
        // something.
        if (!refilled.equals(this.entries.put(key, refilled))) {
            setDirty();
        }
        return refilled;
    }

    /** One-way clean -> dirty; returns whether the entry changed. */
    public boolean revokeCleanTapWater(BlockPos pos, String blockId) {
        String key = key(pos);
        Entry entry = this.entries.get(key);
        // Only a clean entry of the same block can be revoked; unset, dirty or absent entries
        // return false, so revoking never goes from dirty back to clean.
        if (entry == null || !entry.blockId().equals(blockId) || !entry.cleanTapWater()) {
            return false;
        }
        this.entries.put(
                key,
                new Entry(
                        CURRENT_SCHEMA,
                        entry.blockId(),
                        entry.sourceType(),
                        entry.remaining(),
                        entry.capacity(),
                        entry.playerPlaced(),
                        SUPPLY_DIRTY));
        setDirty();
        return true;
    }

    public Entry find(BlockPos pos) {
        // Returns null when no entry exists; unlike getOrCreate it never creates one.
        return this.entries.get(key(pos));
    }

    public Map<String, Entry> snapshot() {
        // An unmodifiable copy, so callers cannot change the ledger through it.
        return Map.copyOf(this.entries);
    }

    private static String key(BlockPos pos) {
        return Long.toString(pos.asLong());
    }

    public record Entry(
            int schemaVersion,
            String blockId,
            String sourceType,
            int remaining,
            int capacity,
            boolean playerPlaced,
            String supplyQuality) {
        /**
         * schema_version, player_placed and supply_quality are optional with defaults, so entries
         * saved without them still decode.
         */
        static final Codec<Entry> CODEC = RecordCodecBuilder.create(
                instance -> instance.group(
                        Codec.INT.optionalFieldOf("schema_version", LEGACY_SCHEMA)
                                .forGetter(Entry::schemaVersion),
                        Codec.STRING.fieldOf("block_id").forGetter(Entry::blockId),
                        Codec.STRING.fieldOf("source_type").forGetter(Entry::sourceType),
                        Codec.INT.fieldOf("remaining").forGetter(Entry::remaining),
                        Codec.INT.fieldOf("capacity").forGetter(Entry::capacity),
                        Codec.BOOL.optionalFieldOf("player_placed", false)
                                .forGetter(Entry::playerPlaced),
                        Codec.STRING.optionalFieldOf("supply_quality", SUPPLY_NONE)
                                .forGetter(Entry::supplyQuality))
                        .apply(
                                instance,
                                (schemaVersion, blockId, sourceType, remaining, capacity, playerPlaced, supplyQuality) -> new Entry(
                                        schemaVersion,
                                        blockId,
                                        sourceType,
                                        remaining,
                                        capacity,
                                        playerPlaced,
                                        supplyQuality)));

        /** Entry without a supply quality. */
        public Entry(
                int schemaVersion,
                String blockId,
                String sourceType,
                int remaining,
                int capacity,
                boolean playerPlaced) {
            this(schemaVersion, blockId, sourceType, remaining, capacity, playerPlaced, "");
        }

        public Entry(
                int schemaVersion,
                String blockId,
                String sourceType,
                int remaining,
                int capacity,
                boolean playerPlaced,
                String supplyQuality) {
            // a null quality counts as unset
            supplyQuality = supplyQuality == null ? SUPPLY_NONE : supplyQuality;
            this.schemaVersion = schemaVersion;
            this.blockId = blockId;
            this.sourceType = sourceType;
            this.remaining = remaining;
            this.capacity = capacity;
            this.playerPlaced = playerPlaced;
            this.supplyQuality = supplyQuality;
        }

        Entry normalized() {
            // Clamps values, e.g. capacity -5 with remaining 8 gives 0 of 0, and capacity 10 with
            // remaining 12 gives 10 of 10.
            int safeCapacity = Math.max(0, this.capacity);
            // unknown quality values reset to unset
            String quality = SUPPLY_CLEAN.equals(this.supplyQuality)
                    || SUPPLY_DIRTY.equals(this.supplyQuality)
                            ? this.supplyQuality
                            : SUPPLY_NONE;
            return new Entry(
                    CURRENT_SCHEMA,
                    this.blockId,
                    this.sourceType,
                    Math.max(0, Math.min(this.remaining, safeCapacity)),
                    safeCapacity,
                    this.playerPlaced,
                    quality);
        }

        /** Whether the water came clean from the tap. */
        public boolean cleanTapWater() {
            // Only the exact clean value counts; unset and dirty both return false.
            return SUPPLY_CLEAN.equals(this.supplyQuality);
        }

        /** Only an explicit dirty quality counts; unset is not dirty. */
        public boolean dirtyTapWater() {
            return SUPPLY_DIRTY.equals(this.supplyQuality);
        }
    }
}
