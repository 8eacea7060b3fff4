/*
 * Persists per-block workbench records for one level as saved data. Live stations are keyed "pos/"
 * plus the packed position, and archived ones "old/" plus the station uuid. Records are kept as
 * raw NBT and decoded lazily into immutable Entry values by readKey, which caches them and rejects
 * any record whose dimension, position or station id does not fit. Callers get the ledger through
 * get on the server thread, bracket writes for a position with enter and leave, and change state
 * only through create, replace or retire, each of which marks the data dirty. A root that fails
 * validation is kept verbatim in opaqueRoot and written back unchanged, and get never returns such
 * a ledger.
 */
package com.ixnovik.survival.station;

import com.ixnovik.survival.DtcSurvivalMod;
import com.mojang.serialization.Codec;

import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.SavedDataStorage;

final class WorkbenchLockpickLedger extends SavedData {
    /**
     * Every record has exactly OUTPUTS output slots, and its job list holds at most MAX_JOBS
     * entries.
     */
    static final int OUTPUTS = 6;
    static final int MAX_JOBS = 4;

    /**
     * The root tag is passed to the Tag constructor on decode, and saved() supplies the tag on
     * encode.
     */
    static final Codec<WorkbenchLockpickLedger> CODEC =
            StationJobSnapshot.RAW_CODEC.xmap(WorkbenchLockpickLedger::new,
                    WorkbenchLockpickLedger::saved);
    /**
     * The supplier here resolves to the no-argument constructor, whose marker root keeps the
     * ledger opaque, so get returns null for any ledger built that way.
     */
    static final SavedDataType<WorkbenchLockpickLedger> TYPE = new SavedDataType<>(
            DtcSurvivalMod.id("workbench_lockpick"), WorkbenchLockpickLedger::new, CODEC, null);
    /**
     * raw holds the authoritative record tags by key. decoded caches the Entry values derived from
     * them, and same checks both maps.
     */
    private final Map<String, Tag> raw = new HashMap<>();
    private final Map<String, Entry> decoded = new HashMap<>();
    /**
     * Keys currently being decoded, so readKey cannot re-enter decoding of the same key.
     */
    private final Set<String> reading = new HashSet<>();
    /**
     * Packed positions currently inside an enter/leave bracket; create and replace refuse to write
     * for a position that is not in this set.
     */
    private final Set<Long> changing = new HashSet<>();
    /**
     * The last game time advanced saw for each station; it is never saved.
     */
    private final Map<UUID, Long> lastWorkTick = new HashMap<>();
    /**
     * Station ids found on more than one record at load; every record carrying one of them reads
     * as null.
     */
    private final Set<UUID> duplicateIds = new HashSet<>();
    /**
     * Storages whose load or creation failed. The map holds them weakly, so an entry goes away
     * with its storage, and until then get returns null for that storage without retrying.
     */
    private static final Set<SavedDataStorage> FAILED_LOADS =
            Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * When non-null, the loaded root was not understood, and saved() writes this copy back
     * untouched.
     */
    private Tag opaqueRoot;

    /**
     * A root with only a marker key fails the shape check, so this ledger stays opaque.
     */
    WorkbenchLockpickLedger() {
        CompoundTag loading = new CompoundTag();
        loading.putInt("unproven_load", 1);
        opaqueRoot = loading;
    }

    /**
     * Accepts only a compound with exactly the keys schema and records, where schema is 1 and
     * records is a compound; anything else leaves the ledger opaque. Every record is copied into
     * raw. A station id seen on two records goes into duplicateIds, which makes both of those
     * records unreadable.
     */
    private WorkbenchLockpickLedger(Tag root) {
        opaqueRoot = root.copy();
        if (!(root instanceof CompoundTag nbt)
                || !nbt.keySet().equals(Set.of("schema", "records"))
                || !(nbt.get("schema") instanceof IntTag schema)
                || schema.value() != 1
                || !(nbt.get("records") instanceof CompoundTag records)) {
            return;
        }
        opaqueRoot = null;
        Set<UUID> identities = new HashSet<>();
        for (String key : records.keySet()) {
            Tag record = records.get(key);
            raw.put(key, record.copy());
            if (record instanceof CompoundTag entry) try {
                UUID station = WorkbenchLockpickSnapshot.uuid(entry, "station");
                if (!identities.add(station)) {
                    duplicateIds.add(station);
                }
            } catch (RuntimeException invalid) {
                // Records without a readable station id are rejected when decoded.
            }
        }
    }

    /**
     * An opaque root round-trips as stored. Otherwise a schema 1 root is rebuilt from copies of
     * raw, including records that never decoded.
     */
    private Tag saved() {
        if (opaqueRoot != null) {
            return opaqueRoot.copy();
        }
        CompoundTag root = new CompoundTag();
        CompoundTag records = new CompoundTag();
        root.putInt("schema", 1);
        raw.forEach((key, record) -> records.put(key, record.copy()));
        root.put("records", records);
        return root;
    }

    /**
     * Must run on the server thread. An opaque ledger already in storage yields null rather than
     * being exposed. A new ledger is created only when create is set, the storage exposes a
     * journal path, and that path is confirmed absent twice without following links, with the
     * storage still the level's. An existing file or any exception marks the storage failed for as
     * long as it lives.
     */
    static WorkbenchLockpickLedger get(ServerLevel level, boolean create) {
        if (!level.getServer().isSameThread()) {
            throw new IllegalStateException("Workbench ledger requires server thread");
        }
        SavedDataStorage storage = level.getDataStorage();
        if (FAILED_LOADS.contains(storage)) {
            return null;
        }
        try {
            WorkbenchLockpickLedger ledger = storage.get(TYPE);
            if (ledger != null) {
                return ledger.opaqueRoot == null ? ledger : null;
            }
            if (!create || !(storage instanceof WorkbenchJournalAccess access)) {
                return null;
            }
            Path expected = access.dtc$workbenchJournalFile();
            if (expected == null || !Files.notExists(expected, LinkOption.NOFOLLOW_LINKS)) {
                FAILED_LOADS.add(storage);
                return null;
            }
            Path current = access.dtc$workbenchJournalFile();
            if (level.getDataStorage() != storage || !expected.equals(current)
                    || !Files.notExists(current, LinkOption.NOFOLLOW_LINKS)) {
                FAILED_LOADS.add(storage);
                return null;
            }
            CompoundTag root = new CompoundTag();
            root.putInt("schema", 1);
            root.put("records", new CompoundTag());
            // Built through the Tag constructor so that it passes the shape check and is not
            // opaque.
            WorkbenchLockpickLedger created = new WorkbenchLockpickLedger(root);
            storage.set(TYPE, created);
            return created;
        } catch (RuntimeException loadFailure) {
            FAILED_LOADS.add(storage);
            return null;
        }
    }

    /**
     * Returns false when the position is already bracketed. Each position is held once, so enter
     * calls do not nest, and a single leave clears the bracket.
     */
    boolean enter(BlockPos pos) {
        return changing.add(pos.asLong());
    }

    void leave(BlockPos pos) {
        changing.remove(pos.asLong());
    }

    /**
     * True only when this station was seen before at a strictly earlier game time. For example,
     * calls at 100, 100 and 101 return false, false and true.
     */
    boolean advanced(Entry entry, long gameTime) {
        Long previous = lastWorkTick.put(entry.station(), gameTime);
        return previous != null && gameTime > previous;
    }

    private static String key(BlockPos pos) {
        return "pos/" + pos.asLong();
    }

    Entry read(ServerLevel level, BlockPos pos) {
        return readKey(level, key(pos), pos.asLong());
    }

    /**
     * A cached entry is returned without being checked again. A record that is missing, already
     * being read, fails Entry.read, belongs to another dimension or position, or carries a
     * duplicated station id gives null and is not cached, so it is decoded again on the next call.
     * The identity check on raw discards the result if the tag was replaced while it was being
     * decoded.
     */
    private Entry readKey(ServerLevel level, String key, long expectedPosition) {
        if (decoded.containsKey(key)) {
            return decoded.get(key);
        }
        Tag record = raw.get(key);
        if (record == null || !reading.add(key)) {
            return null;
        }
        try {
            Entry entry = Entry.read(record, level.registryAccess()).orElse(null);
            if (raw.get(key) != record || entry == null
                    || !entry.dimension().equals(level.dimension().identifier().toString())
                    || entry.position() != expectedPosition
                    || duplicateIds.contains(entry.station())) {
                return null;
            }
            decoded.put(key, entry);
            return entry;
        } finally {
            reading.remove(key);
        }
    }

    /**
     * Only keys that match their record's own position tag, or archive keys, are considered. An
     * archived entry is kept only if it is removed and its key names that entry's own station.
     */
    List<Entry> records(ServerLevel level) {
        List<Entry> loaded = new ArrayList<>();
        for (String key : List.copyOf(raw.keySet())) {
            if (!(raw.get(key) instanceof CompoundTag record) || !(record.get("position") instanceof LongTag position)
                    || !(key.equals("pos/" + position.value()) || key.startsWith("old/"))) {
                continue;
            }
            Entry entry = readKey(level, key, position.value());
            if (entry != null
                    && (!key.startsWith("old/") || entry.removed() && key.equals("old/" + entry.station()))) {
                loaded.add(entry);
            }
        }
        return List.copyOf(loaded);
    }

    /**
     * Uses identity, so it is true only when entry is the very object cached for this position; an
     * equal but stale copy fails.
     */
    boolean same(BlockPos pos, Entry entry) {
        return decoded.get(key(pos)) == entry && raw.containsKey(key(pos));
    }

    /**
     * Only a valid, live, non-retiring record for this dimension and position is changed.
     * Otherwise retirement hands back the same tag and nothing is marked dirty. A cached entry is
     * swapped for its retiring form.
     */
    void retire(ServerLevel level, BlockPos pos) {
        String key = key(pos);
        Tag witnessed = raw.get(key);
        Tag replacement = retirement(witnessed, level.dimension().identifier().toString(), pos.asLong());
        if (replacement != witnessed) {
            Entry entry = decoded.get(key);
            raw.put(key, replacement);
            if (entry == null) {
                decoded.remove(key);
            } else {
                decoded.put(key, entry.retiringEntry());
            }
            setDirty();
        }
    }

    /**
     * Returning the same instance signals that nothing changed, which retire tests with !=. The
     * station uuid is parsed only so that an unreadable id throws, and the catch then returns the
     * tag unchanged.
     */
    static Tag retirement(Tag raw, String dimension, long position) {
        if (!(raw instanceof CompoundTag nbt) || !nbt.keySet().equals(Entry.KEYS)) {
            return raw;
        }
        try {
            if (WorkbenchLockpickSnapshot.integer(nbt, "schema") != 1
                    || WorkbenchLockpickSnapshot.integer(nbt, "removed") != 0
                    || WorkbenchLockpickSnapshot.integer(nbt, "retiring") != 0
                    || WorkbenchLockpickSnapshot.number(nbt, "position") != position
                    || !WorkbenchLockpickSnapshot.text(nbt, "dimension").equals(dimension)) {
                return raw;
            }
            WorkbenchLockpickSnapshot.uuid(nbt, "station");
            CompoundTag replacement = nbt.copy();
            replacement.putInt("retiring", 1);
            return replacement;
        } catch (RuntimeException invalid) {
            return raw;
        }
    }

    /**
     * Requires an open enter bracket. A live or undecodable record at this position is returned as
     * it is, which is null when it cannot be decoded. A removed record is moved to "old/" plus its
     * station id, and a fresh entry with a random station id takes its place. If that archive key
     * is already taken, null is returned and nothing changes.
     */
    Entry create(ServerLevel level, BlockPos pos) {
        if (!changing.contains(pos.asLong())) {
            throw new IllegalStateException("No physical writer");
        }
        String key = key(pos);
        Entry existing = read(level, pos);
        if (raw.containsKey(key) && (existing == null || !existing.removed())) {
            return existing;
        }
        Entry entry = Entry.create(UUID.randomUUID(), level.dimension().identifier().toString(), pos.asLong());
        if (existing != null) {
            String archive = "old/" + existing.station();
            if (raw.containsKey(archive)) {
                return null;
            }
            raw.put(archive, existing.raw());
            decoded.put(archive, existing);
        }
        raw.put(key, entry.raw());
        decoded.put(key, entry);
        setDirty();
        return entry;
    }

    /**
     * Compare-and-set: writes only inside an enter bracket, only when expected is the currently
     * cached object, and only when station, position and dimension stay the same.
     */
    boolean replace(BlockPos pos, Entry expected, Entry replacement) {
        if (!changing.contains(pos.asLong()) || !same(pos, expected)
                || !expected.station().equals(replacement.station())
                || expected.position() != replacement.position()
                || !expected.dimension().equals(replacement.dimension())) {
            return false;
        }
        raw.put(key(pos), replacement.raw());
        decoded.put(key(pos), replacement);
        setDirty();
        return true;
    }

    /**
     * The cap is the smaller of 64 and the item's own maximum, for example 16 for an item that
     * stacks to 16.
     */
    static int limit(ItemStack stack) {
        return Math.min(64, stack.getMaxStackSize());
    }

    /**
     * Immutable view of one record, holding its raw tag and the decoded fields. Every change
     * method copies raw and returns a new Entry.
     */
    static final class Entry {
        /**
         * A record must have exactly these keys. An extra or missing key makes it unreadable and
         * blocks retirement.
         */
        private static final Set<String> KEYS = Set.of("schema", "station", "dimension",
                "position", "removed", "retiring", "outputs", "jobs");
        private final CompoundTag raw;
        private final UUID station;
        private final String dimension;
        private final long position;
        private final List<ItemStack> outputs;
        private final List<WorkbenchLockpickSnapshot> jobs;

        private Entry(CompoundTag raw, UUID station, String dimension, long position,
                List<ItemStack> outputs, List<WorkbenchLockpickSnapshot> jobs) {
            // raw is copied and jobs is wrapped with List.copyOf, so later changes to the
            // arguments do not reach this Entry.
            this.raw = raw.copy();
            this.station = station;
            this.dimension = dimension;
            this.position = position;
            this.outputs = StationStackPlan.copy(outputs);
            this.jobs = List.copyOf(jobs);
        }

        /**
         * A fresh record is live and not retiring, has OUTPUTS empty output slots stored as empty
         * compounds, and has no jobs.
         */
        static Entry create(UUID station, String dimension, long position) {
            CompoundTag raw = new CompoundTag();
            raw.putInt("schema", 1);
            raw.putString("station", station.toString());
            raw.putString("dimension", dimension);
            raw.putLong("position", position);
            raw.putInt("removed", 0);
            raw.putInt("retiring", 0);
            ListTag tags = new ListTag();
            List<ItemStack> items = new ArrayList<>();
            for (int i = 0; i < OUTPUTS; i++) {
                tags.add(new CompoundTag());
                items.add(ItemStack.EMPTY);
            }
            raw.put("outputs", tags);
            raw.put("jobs", new ListTag());
            return new Entry(raw, station, dimension, position, items, List.of());
        }

        /**
         * Requires the exact key set, schema 1, a lowercase namespaced dimension, removed and
         * retiring each 0 or 1 and not both 1, exactly OUTPUTS outputs each within limit, and at
         * most MAX_JOBS jobs. Each job's craft evidence must name this station, dimension and
         * position, with a unique job id and a unique owner/epoch/sequence triple. A removed
         * record also needs every job held and every output empty. Any exception, including the
         * orElseThrow calls, becomes empty.
         */
        static Optional<Entry> read(Tag record, HolderLookup.Provider registries) {
            try {
                if (!(record instanceof CompoundTag raw) || !raw.keySet().equals(KEYS)
                        || WorkbenchLockpickSnapshot.integer(raw, "schema") != 1) {
                    return Optional.empty();
                }
                UUID station = WorkbenchLockpickSnapshot.uuid(raw, "station");
                String dimension = WorkbenchLockpickSnapshot.text(raw, "dimension");
                long position = WorkbenchLockpickSnapshot.number(raw, "position");
                int removed = WorkbenchLockpickSnapshot.integer(raw, "removed");
                int retiring = WorkbenchLockpickSnapshot.integer(raw, "retiring");
                if (!dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")
                        || removed < 0 || removed > 1 || retiring < 0
                        || retiring > 1
                        || removed == 1 && retiring == 1
                        || !(raw.get("outputs") instanceof ListTag tags)
                        || tags.size() != OUTPUTS
                        || !(raw.get("jobs") instanceof ListTag queue)
                        || queue.size() > MAX_JOBS) {
                    return Optional.empty();
                }
                List<ItemStack> items = new ArrayList<>();
                for (Tag tag : tags) {
                    ItemStack stack = WorkbenchLockpickSnapshot.stack(tag, registries, true);
                    if (!stack.isEmpty() && stack.getCount() > limit(stack)) {
                        return Optional.empty();
                    }
                    items.add(stack);
                }
                List<WorkbenchLockpickSnapshot> journal = new ArrayList<>();
                Set<String> owners = new HashSet<>();
                Set<UUID> jobs = new HashSet<>();
                for (Tag tag : queue) {
                    WorkbenchLockpickSnapshot job = WorkbenchLockpickSnapshot
                            .read(tag, registries).orElseThrow();
                    StationCraftEvidence craft = job.craft().orElseThrow();
                    if (!craft.terms().stationId().equals(station)
                            || !craft.terms().dimension().equals(dimension)
                            || craft.terms().position() != position
                            || !jobs.add(craft.jobId())
                            || !owners.add(job.owner() + "/" + craft.key().epoch()
                                    + "/" + craft.key().sequence())
                            || removed == 1 && !craft.held()) {
                        return Optional.empty();
                    }
                    journal.add(job);
                }
                if (removed == 1 && items.stream().anyMatch(stack -> !stack.isEmpty())) {
                    return Optional.empty();
                }
                return Optional.of(new Entry(raw, station, dimension, position, items, journal));
            } catch (RuntimeException invalid) {
                return Optional.empty();
            }
        }

        Tag raw() {
            return raw.copy();
        }

        UUID station() {
            return station;
        }

        String dimension() {
            return dimension;
        }

        long position() {
            return position;
        }

        /**
         * Read from the raw tag on every call, so it always reflects the stored flag.
         */
        boolean removed() {
            return WorkbenchLockpickSnapshot.integer(raw, "removed") == 1;
        }

        boolean retiring() {
            return WorkbenchLockpickSnapshot.integer(raw, "retiring") == 1;
        }

        List<ItemStack> outputs() {
            return StationStackPlan.copy(outputs);
        }

        List<WorkbenchLockpickSnapshot> jobs() {
            return jobs;
        }

        /**
         * Replaces the job list. It is refused for removed records but still allowed while
         * retiring.
         */
        Entry jobs(List<WorkbenchLockpickSnapshot> journal) {
            if (removed() || journal.size() > MAX_JOBS) {
                throw new IllegalStateException("No queue rights");
            }
            CompoundTag copy = raw.copy();
            ListTag tags = new ListTag();
            journal.forEach(job -> tags.add(job.raw()));
            copy.put("jobs", tags);
            return new Entry(copy, station, dimension, position, outputs, journal);
        }

        /**
         * Refused once the record is removed or retiring. It needs exactly OUTPUTS stacks, each
         * within limit.
         */
        Entry output(List<ItemStack> items, HolderLookup.Provider registries) {
            if (removed() || retiring() || items.size() != OUTPUTS) {
                throw new IllegalStateException("No output rights");
            }
            ListTag tags = new ListTag();
            for (ItemStack stack : items) {
                if (!stack.isEmpty() && stack.getCount() > limit(stack)) {
                    throw new IllegalArgumentException("Output overflow");
                }
                tags.add(WorkbenchLockpickSnapshot.stackTag(stack, registries));
            }
            CompoundTag copy = raw.copy();
            copy.put("outputs", tags);
            return new Entry(copy, station, dimension, position, items, jobs);
        }

        Entry retiringEntry() {
            CompoundTag copy = raw.copy();
            copy.putInt("retiring", 1);
            return new Entry(copy, station, dimension, position, outputs, jobs);
        }

        /**
         * Every job's craft is put on hold, retiring is cleared, removed is set and all outputs
         * are blanked, which is exactly what read demands of a removed record.
         */
        Entry removedEntry() {
            List<WorkbenchLockpickSnapshot> held = jobs.stream()
                    .map(job -> job.withCraft(job.craft().orElseThrow().hold()))
                    .toList();
            CompoundTag copy = raw.copy();
            copy.putInt("removed", 1);
            copy.putInt("retiring", 0);
            ListTag heldJobs = new ListTag();
            held.forEach(job -> heldJobs.add(job.raw()));
            copy.put("jobs", heldJobs);
            ListTag tags = new ListTag();
            ArrayList<ItemStack> blanks = new ArrayList<>();
            for (int i = 0; i < OUTPUTS; i++) {
                tags.add(new CompoundTag());
                blanks.add(ItemStack.EMPTY);
            }
            copy.put("outputs", tags);
            return new Entry(copy, station, dimension, position, blanks, held);
        }
    }
}
