/*
 * The schema-2 character owner: the skill tree's node ranks paid with level points from the XP
 * ledger, plus the activity, craft and mission state kept beside them. The origin records how the
 * tree came to be (a new character, or the release of a schema-1 owner, pinned to that owner's
 * revision and digest) and never changes afterwards. The ledger revision is the owner revision:
 * every change to XP, points or ranks raises it; activity does not.
 */
package de.ixvenia.pathweaver.progression.tree;

import de.ixvenia.dtccore.api.mission.MissionPhysicalProgress;
import de.ixvenia.dtccore.api.mission.MissionRewardReceipt;
import de.ixvenia.dtccore.api.mission.PlayerMissionRewardBook;
import de.ixvenia.pathweaver.progression.CharacterOwnerData;
import de.ixvenia.pathweaver.progression.CharacterProgressionData;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

/**
 * Immutable value; every change goes through a with method that builds a new record, so a holder
 * only sees a new tree when the new instance is installed.
 */
public record CharacterTreeOwnerData(
        Origin origin,
        CharacterProgressionData ledger,
        Map<String, Integer> ranks,
        CharacterActivityData activity,
        CharacterCraftPolicy.State craftXp,
        MissionXp missionXp,
        List<UUID> recentAwards
) {
    /** How many applied award ids are remembered to refuse a replay. */
    static final int AWARD_MEMORY = 256;

    /**
     * Copies both collections, so later changes to the caller's map or list cannot reach this
     * record. LinkedHashMap keeps insertion order, so save writes ranks in a stable order.
     * List.copyOf rejects null ids.
     */
    public CharacterTreeOwnerData {
        ranks = Collections.unmodifiableMap(new LinkedHashMap<>(ranks));
        recentAwards = List.copyOf(recentAwards);
    }

    public static CharacterTreeOwnerData newCharacter() {
        // A new character has a zero source revision and an empty digest, because there is no
        // earlier owner to pin to.
        return new CharacterTreeOwnerData(new Origin(OriginKind.NEW_CHARACTER, 0L, ""), new CharacterProgressionData(),
                Map.of(), CharacterActivityData.EMPTY, CharacterCraftPolicy.State.EMPTY, MissionXp.EMPTY, List.of());
    }

    /**
     * The tree a schema-1 owner is released into: the same lifetime XP at the next revision, every
     * level point returned, and no ranks, since legacy skills have no tree nodes.
     */
    public static CharacterTreeOwnerData released(CharacterOwnerData legacy) {
        // Example: a legacy owner at revision 7 gives an origin with sourceRevision 7 and a tree
        // ledger at revision 8, with spent points 0.
        CharacterProgressionData old = legacy.ledger();
        // Math.addExact throws ArithmeticException at Long.MAX_VALUE instead of wrapping to a
        // negative revision.
        return new CharacterTreeOwnerData(
                new Origin(OriginKind.SCHEMA2_RELEASE, old.revision(), legacyDigest(legacy)),
                new CharacterProgressionData(CharacterProgressionData.SCHEMA, old.lifetimeXp(), 0,
                        Math.addExact(old.revision(), 1L)),
                Map.of(), CharacterActivityData.EMPTY, CharacterCraftPolicy.State.EMPTY, MissionXp.EMPTY, List.of());
    }

    /** SHA-256 over the legacy owner's saved form; pins a release to exactly that owner. */
    public static String legacyDigest(CharacterOwnerData legacy) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The digest covers the string forms of levels, ledger and undo view joined with "|",
            // so any change to those string forms changes the digest of the same owner.
            String text = legacy.skills().levels() + "|" + legacy.ledger() + "|" + legacy.undoView();
            // Yields 64 lowercase hex characters, since SHA-256 gives 32 bytes.
            return HexFormat.of().formatHex(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256, so this path is not expected to run.
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Nodes without an entry count as rank 0.
     */
    public int rank(String nodeId) {
        return ranks.getOrDefault(nodeId, 0);
    }

    /**
     * Keeps the ledger untouched, so recording activity never raises the revision.
     */
    public CharacterTreeOwnerData withActivity(CharacterActivityData next) {
        return new CharacterTreeOwnerData(origin, ledger, ranks, next, craftXp, missionXp, recentAwards);
    }

    public CharacterTreeOwnerData withLedger(CharacterProgressionData next) {
        return new CharacterTreeOwnerData(origin, next, ranks, activity, craftXp, missionXp, recentAwards);
    }

    /**
     * Ranks and ledger are replaced together, so spent points and bought ranks can stay equal, as
     * valid requires, within one new record.
     */
    public CharacterTreeOwnerData withRanks(Map<String, Integer> next, CharacterProgressionData nextLedger) {
        return new CharacterTreeOwnerData(origin, nextLedger, next, activity, craftXp, missionXp, recentAwards);
    }

    public CharacterTreeOwnerData withCraft(CharacterCraftPolicy.State next) {
        return new CharacterTreeOwnerData(origin, ledger, ranks, activity, next, missionXp, recentAwards);
    }

    public CharacterTreeOwnerData withMission(MissionXp next) {
        return new CharacterTreeOwnerData(origin, ledger, ranks, activity, craftXp, next, recentAwards);
    }

    /** Records an applied award id, forgetting the oldest beyond AWARD_MEMORY. */
    public CharacterTreeOwnerData withAward(UUID id, CharacterProgressionData nextLedger) {
        // Example: with 256 ids remembered, adding a 257th drops the oldest; after that, a replay
        // of the dropped id is no longer recognised by this list.
        List<UUID> awards = new ArrayList<>(recentAwards);
        awards.add(id);
        while (awards.size() > AWARD_MEMORY) awards.removeFirst();
        return new CharacterTreeOwnerData(origin, nextLedger, ranks, activity, craftXp, missionXp, awards);
    }

    /** Ledger valid, every rank on a known node within its range, and no more points spent than ranks bought. */
    public boolean valid() {
        // Example: ranks {a: 2, b: 3} on known nodes are valid only with 5 spent level points.
        if (!ledger.valid()) return false;
        int bought = 0;
        for (Map.Entry<String, Integer> entry : ranks.entrySet()) {
            Optional<SkillTreeNode> node = SkillTreeCatalog.node(entry.getKey());
            // A node id missing from SkillTreeCatalog, or a rank outside 0 to maxRank, makes the
            // whole tree invalid.
            if (node.isEmpty() || entry.getValue() < 0 || entry.getValue() > node.orElseThrow().maxRank()) return false;
            bought += entry.getValue();
        }
        return bought == ledger.spentLevelPoints();
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        CompoundTag originTag = new CompoundTag();
        originTag.putString("kind", origin.kind().name());
        originTag.putLong("source_revision", origin.sourceRevision());
        originTag.putString("source_digest", origin.sourceDigest());
        tag.put("origin", originTag);
        tag.put("ledger", ledgerTag(ledger));
        CompoundTag rankTag = new CompoundTag();
        // Each rank is written under its node id as the key, which is how load rebuilds the map.
        ranks.forEach(rankTag::putInt);
        tag.put("ranks", rankTag);
        tag.put("activity", activity.save());
        tag.put("craft", craftXp.save());
        tag.put("mission", missionXp.save());
        ListTag awards = new ListTag();
        recentAwards.forEach(id -> awards.add(StringTag.valueOf(id.toString())));
        tag.put("awards", awards);
        return tag;
    }

    public static CharacterTreeOwnerData load(CompoundTag tag) {
        CompoundTag originTag = tag.getCompoundOrEmpty("origin");
        // OriginKind.valueOf throws IllegalArgumentException on a missing or unknown kind, so such
        // a tag fails to load.
        Origin origin = new Origin(OriginKind.valueOf(originTag.getStringOr("kind", "")),
                originTag.getLongOr("source_revision", 0L), originTag.getStringOr("source_digest", ""));
        CompoundTag ledgerTag = tag.getCompoundOrEmpty("ledger");
        // Missing ledger fields fall back to -1 rather than a plausible 0, so a damaged ledger is
        // not read as a fresh one.
        CharacterProgressionData ledger = new CharacterProgressionData(ledgerTag.getIntOr("schema", 0),
                ledgerTag.getLongOr("xp", -1L), ledgerTag.getIntOr("spent", -1), ledgerTag.getLongOr("revision", -1L));
        Map<String, Integer> ranks = new LinkedHashMap<>();
        CompoundTag rankTag = tag.getCompoundOrEmpty("ranks");
        // A rank key with an unreadable value reads as -1, which valid rejects.
        for (String id : rankTag.keySet()) ranks.put(id, rankTag.getIntOr(id, -1));
        List<UUID> awards = new ArrayList<>();
        // Entries that are not strings are skipped, but a string that is not a UUID makes
        // UUID.fromString throw.
        tag.getListOrEmpty("awards").forEach(entry -> entry.asString().map(UUID::fromString).ifPresent(awards::add));
        CharacterTreeOwnerData data = new CharacterTreeOwnerData(origin, ledger, ranks,
                CharacterActivityData.load(tag.getCompoundOrEmpty("activity")),
                CharacterCraftPolicy.State.load(tag.getCompoundOrEmpty("craft")),
                MissionXp.load(tag.getCompoundOrEmpty("mission")), awards);
        // Loaded trees must pass the same validation as written ones, so an inconsistent save is
        // refused here and does not reach the owner.
        if (!data.valid()) throw new IllegalArgumentException("Invalid character tree");
        return data;
    }

    /**
     * Keys must match the ones read in load.
     */
    private static CompoundTag ledgerTag(CharacterProgressionData ledger) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("schema", ledger.schema());
        tag.putLong("xp", ledger.lifetimeXp());
        tag.putInt("spent", ledger.spentLevelPoints());
        tag.putLong("revision", ledger.revision());
        return tag;
    }

    /**
     * Kind, revision and digest of the owner the tree came from; a new character uses zero and an
     * empty digest.
     */
    public record Origin(OriginKind kind, long sourceRevision, String sourceDigest) {}

    public enum OriginKind { NEW_CHARACTER, SCHEMA2_RELEASE }

    /** Mission reward state: the reward book b7_core keeps for this character, once enrolled. */
    public record MissionXp(Optional<PlayerMissionRewardBook.Snapshot> book, Optional<UUID> enrollment) {
        /**
         * Starting mission state: no reward book and no enrollment.
         */
        public static final MissionXp EMPTY = new MissionXp(Optional.empty(), Optional.empty());

        /**
         * Each part is written only when present, so load sees an absent key as empty.
         */
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            enrollment.ifPresent(id -> tag.putString("enrollment", id.toString()));
            book.ifPresent(snapshot -> {
                CompoundTag bookTag = new CompoundTag();
                bookTag.putLong("revision", snapshot.revision());
                ListTag slots = new ListTag();
                for (PlayerMissionRewardBook.Slot slot : snapshot.slots()) {
                    CompoundTag slotTag = new CompoundTag();
                    slotTag.putString("key", slot.key());
                    slotTag.putString("physical", slot.physical().name());
                    // Progress is saved only when present, and "applied" is always written with
                    // it; load uses that key to choose between progress and null.
                    if (slot.physicalProgress() != null) {
                        slotTag.putInt("applied", slot.physicalProgress().appliedUnits());
                        // The attempt keys appear only while an attempt is in flight.
                        slot.physicalProgress().inFlight().ifPresent(attempt -> {
                            slotTag.putString("attempt", attempt.id().toString());
                            slotTag.putInt("attempt_unit", attempt.unit());
                        });
                    }
                    slots.add(slotTag);
                }
                bookTag.put("slots", slots);
                tag.put("book", bookTag);
            });
            return tag;
        }

        static MissionXp load(CompoundTag tag) {
            // The stored enrollment id is parsed with UUID.fromString.
            Optional<UUID> enrollment = tag.getString("enrollment").map(UUID::fromString);
            Optional<PlayerMissionRewardBook.Snapshot> book = tag.getCompound("book").map(bookTag -> {
                List<PlayerMissionRewardBook.Slot> slots = new ArrayList<>();
                bookTag.getListOrEmpty("slots").forEach(entry -> {
                    CompoundTag slotTag = (CompoundTag) entry;
                    // A slot saved without progress has no "applied" key and loads back with null
                    // progress, so null round-trips unchanged.
                    MissionPhysicalProgress progress = slotTag.contains("applied")
                            ? new MissionPhysicalProgress(slotTag.getString("attempt").map(id ->
                            new MissionPhysicalProgress.Attempt(UUID.fromString(id), slotTag.getIntOr("attempt_unit", 0))),
                            slotTag.getIntOr("applied", 0))
                            : null;
                    slots.add(new PlayerMissionRewardBook.Slot(slotTag.getStringOr("key", ""),
                            MissionRewardReceipt.PhysicalState.valueOf(slotTag.getStringOr("physical", "")), progress));
                });
                // Slots are rebuilt in saved order, together with the saved book revision.
                return new PlayerMissionRewardBook.Snapshot(bookTag.getLongOr("revision", 0L), slots);
            });
            return new MissionXp(book, enrollment);
        }
    }
}
