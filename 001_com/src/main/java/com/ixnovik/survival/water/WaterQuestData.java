/*
 * Holds a set of water repair quests as an immutable value: unfinished quests in open and finished
 * ones in history, each a Quest moving from broken through inspected or repaired to done. Every
 * changing method returns a new instance with revision one higher, or returns this unchanged when
 * nothing applies, so callers can compare revisions to spot changes. The constructor enforces the
 * shared rules: a supported schema, size caps, done quests only in history, and keys unique across
 * both lists. CODEC handles saved data and STREAM_CODEC writes the same fields by hand for the
 * network.
 */
package com.ixnovik.survival.water;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * Open and finished water repair quests, with a revision counter that grows
 * on every change.
 */
public record WaterQuestData(int schemaVersion, List<Quest> open, List<Quest> history, long revision) {
    /**
     * The constructor accepts schema 1 up to this value, so any other number in saved or received
     * data throws.
     */
    public static final int CURRENT_SCHEMA = 1;
    /**
     * discover silently drops new incidents once this many quests are open.
     */
    public static final int MAX_OPEN = 8;
    /**
     * history is newest first, so complete trims past this cap by dropping entries from the tail,
     * the oldest.
     */
    public static final int MAX_HISTORY = 12;
    /**
     * A lowercase letter followed by up to 47 lowercase letters or underscores, so a non-empty
     * fault is 1 to 48 characters.
     */
    private static final Pattern FAULT = Pattern.compile("[a-z][a-z_]{0,47}");

    /**
     * Absent fields fall back to schema 1, empty lists and revision 0, and the result still goes
     * through the constructor, so bad saved data fails at decode.
     */
    public static final MapCodec<WaterQuestData> CODEC = RecordCodecBuilder.mapCodec(instance ->
        instance.group(
            Codec.INT.optionalFieldOf("schema_version", CURRENT_SCHEMA).forGetter(WaterQuestData::schemaVersion),
            Quest.CODEC.listOf().optionalFieldOf("open", List.of()).forGetter(WaterQuestData::open),
            Quest.CODEC.listOf().optionalFieldOf("history", List.of()).forGetter(WaterQuestData::history),
            Codec.LONG.optionalFieldOf("revision", 0L).forGetter(WaterQuestData::revision)
        ).apply(instance, WaterQuestData::new));

    /**
     * decode must read fields in exactly the order encode writes them: schema, open, history,
     * revision.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, WaterQuestData> STREAM_CODEC =
        new StreamCodec<>() {
            @Override
            public WaterQuestData decode(RegistryFriendlyByteBuf buffer) {
                int schema = buffer.readVarInt();
                // Each list read is checked against its own cap, so oversized input throws before
                // any quest is built.
                List<Quest> open = readList(buffer, MAX_OPEN);
                List<Quest> history = readList(buffer, MAX_HISTORY);
                return new WaterQuestData(schema, open, history, buffer.readVarLong());
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buffer, WaterQuestData data) {
                buffer.writeVarInt(data.schemaVersion());
                writeList(buffer, data.open());
                writeList(buffer, data.history());
                buffer.writeVarLong(data.revision());
            }
        };

    /**
     * The lists are copied before the size and content checks, so later edits to the caller's
     * lists cannot break these rules.
     */
    public WaterQuestData {
        if (schemaVersion < 1 || schemaVersion > CURRENT_SCHEMA) {
            throw new IllegalArgumentException("unsupported DTC water quest schema " + schemaVersion);
        }
        open = List.copyOf(open);
        history = List.copyOf(history);
        if (open.size() > MAX_OPEN || history.size() > MAX_HISTORY) {
            throw new IllegalArgumentException("too many");
        }
        // Completed quests belong in the history and unfinished quests stay
        // in the open list.
        if (open.stream().anyMatch(Quest::done) || history.stream().anyMatch(
                quest -> !quest.done())) {
            throw new IllegalArgumentException("open entries are unfinished, history entries finished");
        }
        // Keys from both lists are pooled, so a key in open and again in history counts as a
        // duplicate and is rejected.
        List<String> keys = new ArrayList<>();
        open.forEach(quest -> keys.add(quest.key()));
        history.forEach(quest -> keys.add(quest.key()));
        if (keys.stream().distinct().count() != keys.size()) {
            throw new IllegalArgumentException("duplicate outage");
        }
    }

    public static WaterQuestData empty() {
        return new WaterQuestData(CURRENT_SCHEMA, List.of(), List.of(), 0L);
    }

    /**
     * Searches open first and then history, so finished quests are found too.
     */
    public Optional<Quest> find(String key) {
        return open.stream().filter(quest -> quest.key().equals(key)).findFirst()
            .or(() -> history.stream().filter(quest -> quest.key().equals(key)).findFirst());
    }

    public Optional<Quest> openQuest(String key) {
        return open.stream().filter(quest -> quest.key().equals(key)).findFirst();
    }

    /** Adds an open quest for an unknown incident, unless the open list is full. */
    public WaterQuestData discover(WaterIncidentLink.Incident incident, String observed) {
        // Any known key, even a finished one, is ignored, so a completed incident is never added
        // again; with 8 open quests the incident is dropped and this returned.
        if (find(incident.key()).isPresent() || open.size() >= MAX_OPEN) {
            return this;
        }
        List<Quest> next = new ArrayList<>(open);
        // A new quest starts broken, with no fault or parts, and tracked.
        next.add(new Quest(incident.key(), incident.facility(), observed,
            incident.gateX(), incident.gateY(), incident.gateZ(), "broken", "", ""));
        return new WaterQuestData(schemaVersion, next, history, revision + 1L);
    }

    /** Applies an inspection or repair result to the matching open quest. */
    public WaterQuestData withState(String key, WaterIncidentLink.Result result) {
        // Failed results, the unknown stage and keys not in open all leave the data unchanged,
        // with no revision bump.
        if (!result.ok() || openQuest(key).isEmpty() || result.stage().equals("unknown")) {
            return this;
        }
        // A done result moves the quest to history instead of editing it in place.
        if (result.stage().equals("done")) {
            return complete(key);
        }
        Quest quest = openQuest(key).orElseThrow();
        String parts = encode(result.parts());
        Quest updated;
        // Returning to broken clears fault and parts, because Quest rejects a diagnosis at that
        // stage.
        if (result.stage().equals("broken")) {
            updated = quest.with("broken", "", "");
        } else {
            // Any other stage goes through the Quest constructor, which throws if it is not a
            // known stage or if fault is empty.
            updated = quest.with(result.stage(), result.fault(), parts);
        }
        // If the result matches the current quest, this is returned so revision stays the same;
        // replace would otherwise bump it.
        return updated.equals(quest) ? this : replace(key, ignored -> updated);
    }

    public WaterQuestData withTracked(String key, boolean tracked) {
        // Only open quests can change tracking, and setting the flag it already has is a no-op.
        Quest quest = openQuest(key).orElse(null);
        if (quest == null || quest.tracked() == tracked) {
            return this;
        }
        return replace(key, ignored -> new Quest(quest.key(), quest.facility(),
            quest.observed(), quest.gateX(), quest.gateY(), quest.gateZ(),
            quest.stage(), quest.fault(), quest.parts(), tracked));
    }

    public WaterQuestData complete(String key) {
        Quest quest = openQuest(key).orElse(null);
        if (quest == null) {
            return this;
        }
        List<Quest> nextOpen = new ArrayList<>(open);
        // Keys are unique, so removing by equality drops exactly the quest that matched.
        nextOpen.remove(quest);
        List<Quest> nextHistory = new ArrayList<>();
        // The finished copy keeps its fault and parts and goes to the head of history.
        nextHistory.add(quest.with("done", quest.fault(), quest.parts()));
        nextHistory.addAll(history);
        // With 12 entries already in history, the new one makes 13 and the loop drops the last and
        // oldest entry.
        while (nextHistory.size() > MAX_HISTORY) {
            nextHistory.removeLast();
        }
        return new WaterQuestData(schemaVersion, nextOpen, nextHistory, revision + 1L);
    }

    /**
     * Rebuilds open in the same order, swapping only the quest with the matching key; the revision
     * rises even when no key matched.
     */
    private WaterQuestData replace(String key, UnaryOperator<Quest> mapper) {
        List<Quest> next = new ArrayList<>(open.size());
        for (Quest quest : open) {
            next.add(quest.key().equals(key) ? mapper.apply(quest) : quest);
        }
        return new WaterQuestData(schemaVersion, next, history, revision + 1L);
    }

    /**
     * Joins each part's item and count with * and the entries with commas, so two parts give a
     * string like a*2,b*1; an empty list gives an empty string.
     */
    static String encode(List<WaterIncidentLink.Part> parts) {
        return String.join(",", parts.stream()
            .map(part -> part.item() + "*" + part.count()).toList());
    }

    /**
     * A negative or too large count throws before anything is allocated.
     */
    private static List<Quest> readList(RegistryFriendlyByteBuf buffer, int maxSize) {
        int size = buffer.readVarInt();
        if (size < 0 || size > maxSize) {
            throw new IllegalArgumentException("water quest list size");
        }
        List<Quest> result = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            // The fields are read in record order with the same length limits writeList uses, and
            // the boolean tracked comes last.
            result.add(new Quest(buffer.readUtf(160), buffer.readUtf(32), buffer.readUtf(16),
                buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(),
                buffer.readUtf(16), buffer.readUtf(64), buffer.readUtf(1024), buffer.readBoolean()));
        }
        return result;
    }

    private static void writeList(RegistryFriendlyByteBuf buffer, List<Quest> quests) {
        buffer.writeVarInt(quests.size());
        for (Quest quest : quests) {
            buffer.writeUtf(quest.key(), 160);
            buffer.writeUtf(quest.facility(), 32);
            buffer.writeUtf(quest.observed(), 16);
            buffer.writeVarInt(quest.gateX());
            buffer.writeVarInt(quest.gateY());
            buffer.writeVarInt(quest.gateZ());
            buffer.writeUtf(quest.stage(), 16);
            buffer.writeUtf(quest.fault(), 64);
            buffer.writeUtf(quest.parts(), 1024);
            buffer.writeBoolean(quest.tracked());
        }
    }

    /**
     * One quest, keyed by incident key, with the gate position, the observed condition, the
     * current stage, and the diagnosis as a fault name and an encoded parts string.
     */
    public record Quest(String key, String facility, String observed, int gateX, int gateY,
                        int gateZ, String stage, String fault, String parts, boolean tracked) {
        /**
         * fault and parts default to empty and tracked defaults to true, so entries without those
         * fields still load.
         */
        public static final Codec<Quest> CODEC = RecordCodecBuilder.create(instance ->
            instance.group(
                Codec.STRING.fieldOf("key").forGetter(Quest::key),
                Codec.STRING.fieldOf("facility").forGetter(Quest::facility),
                Codec.STRING.fieldOf("observed").forGetter(Quest::observed),
                Codec.INT.fieldOf("gate_x").forGetter(Quest::gateX),
                Codec.INT.fieldOf("gate_y").forGetter(Quest::gateY),
                Codec.INT.fieldOf("gate_z").forGetter(Quest::gateZ),
                Codec.STRING.fieldOf("stage").forGetter(Quest::stage),
                Codec.STRING.optionalFieldOf("fault", "").forGetter(Quest::fault),
                Codec.STRING.optionalFieldOf("parts", "").forGetter(Quest::parts),
                Codec.BOOL.optionalFieldOf("tracked", true).forGetter(Quest::tracked)
            ).apply(instance, Quest::new));

        /** Creates a tracked quest. */
        public Quest(String key, String facility, String observed, int gateX, int gateY,
                     int gateZ, String stage, String fault, String parts) {
            // Callers that omit tracking get a tracked quest.
            this(key, facility, observed, gateX, gateY, gateZ, stage, fault, parts, true);
        }

        public Quest {
            if (key == null || !WaterIncidentLink.KEY.matcher(key).matches()) {
                throw new IllegalArgumentException("key");
            }
            WaterIncidentLink.requireFacility(facility);
            if (!List.of("none", "dirty", "site").contains(observed)) {
                throw new IllegalArgumentException("observed");
            }
            if (!List.of("broken", "inspected", "repaired", "done").contains(stage)) {
                throw new IllegalArgumentException("stage");
            }
            Objects.requireNonNull(fault, "fault");
            Objects.requireNonNull(parts, "parts");
            if (!fault.isEmpty() && !FAULT.matcher(fault).matches()) {
                throw new IllegalArgumentException("fault");
            }
            // Parses the parts string here so the constructor applies its rules; the result is not
            // kept.
            WaterIncidentLink.parts(parts);
            // Stage rules: broken has no diagnosis, inspected and repaired need a fault, done may
            // keep whatever it had, and parts are never allowed without a fault.
            if (stage.equals("broken") && (!fault.isEmpty() || !parts.isEmpty())) {
                throw new IllegalArgumentException("diagnosis before the inspection");
            }
            if ((stage.equals("inspected") || stage.equals("repaired")) && fault.isEmpty()) {
                throw new IllegalArgumentException("inspected without a diagnosis");
            }
            if (fault.isEmpty() && !parts.isEmpty()) {
                throw new IllegalArgumentException("parts without a fault");
            }
        }

        /**
         * The region is derived from the key, not stored.
         */
        public String regionId() {
            return WaterIncidentLink.regionOf(key);
        }

        /**
         * Parses the stored parts string again on every call.
         */
        public List<WaterIncidentLink.Part> partList() {
            return WaterIncidentLink.parts(parts);
        }

        public boolean done() {
            return stage.equals("done");
        }

        /**
         * Keeps the identity fields and the tracked flag, changing only stage, fault and parts;
         * the constructor checks the new combination.
         */
        Quest with(String nextStage, String nextFault, String nextParts) {
            return new Quest(key, facility, observed, gateX, gateY, gateZ,
                nextStage, nextFault, nextParts, tracked);
        }
    }
}
