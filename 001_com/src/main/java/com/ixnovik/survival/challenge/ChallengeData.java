/*
 * Holds a player's challenge progress, claimed set, tracked challenge and a revision counter in an
 * immutable record, normalized against TutorialChallengeCatalog on every construction. The compact
 * constructor is the single point where this happens: it clamps progress, canonicalizes ids,
 * forces claimed rows to their target and rewrites the schema version. Because advance,
 * withTracked, withoutTracked and markClaimed all build new instances through it, their copies are
 * normalized too. Each of those methods returns this when nothing changes and otherwise raises
 * revision by one. CODEC saves the record as named fields, and STREAM_CODEC packs it into a fixed
 * layout indexed by catalog order.
 */
package com.ixnovik.survival.challenge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/**
 * Per-player challenge progress, claims and tracked challenge. Unknown
 * challenge ids are dropped on construction.
 */
public record ChallengeData(
        int schemaVersion,
        Map<String, Integer> progress,
        Set<String> claimed,
        String trackedId,
        long revision) {
    public static final int CURRENT_SCHEMA = 1;

    /**
     * Claimed ids are saved as a sorted list, so the output does not depend on insertion order.
     * They load back into a set, which drops duplicates.
     */
    private static final Codec<Set<String>> CLAIMED_CODEC = Codec.STRING
            .listOf()
            .xmap(LinkedHashSet::new, set -> set.stream().sorted().toList());

    /**
     * Every field is optional with a default, so a missing field loads as empty state. A missing
     * schema_version reads as 0, which the constructor accepts and rewrites.
     */
    public static final MapCodec<ChallengeData> CODEC = RecordCodecBuilder.mapCodec(instance -> instance
            .group(
                    Codec.INT.optionalFieldOf("schema_version", 0).forGetter(ChallengeData::schemaVersion),
                    Codec.unboundedMap(Codec.STRING, Codec.INT)
                            .optionalFieldOf("progress", Map.of())
                            .forGetter(ChallengeData::progress),
                    CLAIMED_CODEC.optionalFieldOf("claimed", Set.of()).forGetter(ChallengeData::claimed),
                    Codec.STRING.optionalFieldOf("tracked_id", "").forGetter(ChallengeData::trackedId),
                    Codec.LONG.optionalFieldOf("revision", 0L).forGetter(ChallengeData::revision))
            .apply(instance, ChallengeData::new));

    public ChallengeData {
        if (schemaVersion < 0 || schemaVersion > CURRENT_SCHEMA) {
            throw new IllegalArgumentException("unsupported DTC challenge schema " + schemaVersion);
        }
        Objects.requireNonNull(progress, "progress");
        Objects.requireNonNull(claimed, "claimed");
        if (revision < 0L) {
            throw new IllegalArgumentException("challenge revision must be non-negative");
        }

        // Only keys the catalog resolves survive, and each value is clamped to 0..target; two keys
        // resolving to the same challenge merge by keeping the larger. Example: with target 10, a
        // stored 15 becomes 10 and a stored -3 becomes 0.
        LinkedHashMap<String, Integer> clampedProgress = new LinkedHashMap<>();
        for (var entry : progress.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                continue;
            }
            TutorialChallengeCatalog.byId(entry.getKey()).ifPresent(challenge -> clampedProgress.merge(
                    challenge.id(),
                    Math.max(0, Math.min(challenge.target(), entry.getValue())),
                    Math::max));
        }
        LinkedHashSet<String> canonicalClaimed = new LinkedHashSet<>();
        for (String id : claimed) {
            TutorialChallengeCatalog.canonicalId(id).ifPresent(canonicalClaimed::add);
        }
        LinkedHashMap<String, Integer> normalizedProgress = new LinkedHashMap<>();
        LinkedHashSet<String> normalizedClaimed = new LinkedHashSet<>();
        // Rebuilding in catalog order gives a stable iteration order. A claimed challenge stores
        // its full target whatever its progress was, and zero progress is left out of the map.
        for (TutorialChallenge challenge : TutorialChallengeCatalog.ordered()) {
            boolean isClaimed = canonicalClaimed.contains(challenge.id());
            int stored = isClaimed
                    ? challenge.target()
                    : clampedProgress.getOrDefault(challenge.id(), 0);
            if (stored != 0) {
                normalizedProgress.put(challenge.id(), stored);
            }
            if (isClaimed) {
                normalizedClaimed.add(challenge.id());
            }
        }
        Map<String, Integer> immutableProgress = Collections.unmodifiableMap(normalizedProgress);
        Set<String> immutableClaimed = Collections.unmodifiableSet(normalizedClaimed);
        // A tracked id the catalog cannot resolve becomes the empty string, which means nothing is
        // tracked.
        String canonicalTracked = TutorialChallengeCatalog.canonicalId(trackedId).orElse("");

        // Versions above CURRENT_SCHEMA are rejected above; the stored
        // version is always the current one.
        schemaVersion = CURRENT_SCHEMA;
        progress = immutableProgress;
        claimed = immutableClaimed;
        trackedId = canonicalTracked;
    }

    /**
     * Number of leading catalog rows sent as explicit progress varints; their claim bits fill bits
     * 0..41 of the packed long.
     */
    private static final int BUILT_IN_COUNT = 42;

    /*
     * Built-in rows use claim bits 0..41. Each later row uses a pair of bits
     * above them: the lower one for its claim and the upper one for its
     * completion.
     */
    private static int claimBit(int index) {
        // Example: index 41 maps to bit 41; index 42 maps to bit 42 with completion at 43; index
        // 43 maps to bit 44 with completion at 45.
        return index < BUILT_IN_COUNT ? index : BUILT_IN_COUNT + 2 * (index - BUILT_IN_COUNT);
    }

    public static ChallengeData empty() {
        return new ChallengeData(CURRENT_SCHEMA, Map.of(), Set.of(), "", 0L);
    }

    public int progress(String challengeId) {
        // Reads by canonical id; an id the catalog does not resolve reads 0.
        return TutorialChallengeCatalog.canonicalId(challengeId)
                .map(id -> progress.getOrDefault(id, 0))
                .orElse(0);
    }

    public boolean isComplete(TutorialChallenge challenge) {
        return progress(challenge.id()) >= challenge.target();
    }

    public boolean isClaimed(String challengeId) {
        return TutorialChallengeCatalog.canonicalId(challengeId).map(claimed::contains).orElse(false);
    }

    public boolean isUnlocked(TutorialChallenge challenge) {
        // A challenge with no prerequisite is always unlocked. Otherwise its prerequisite must be
        // claimed, not merely complete.
        return challenge.prerequisiteId().map(this::isClaimed).orElse(true);
    }

    public ChallengeData advance(TutorialChallenge challenge, int delta) {
        // A non-positive delta, or a challenge that is already claimed, leaves the instance
        // unchanged.
        if (delta <= 0 || isClaimed(challenge.id())) {
            return this;
        }
        int current = progress(challenge.id());
        // Progress is capped at the target. Example: with target 5, current 4 and delta 3, next is
        // 5; a later call at 5 returns this.
        int next = Math.min(challenge.target(), current + delta);
        if (next == current) {
            return this;
        }
        LinkedHashMap<String, Integer> mutable = new LinkedHashMap<>(progress);
        mutable.put(challenge.id(), next);
        return new ChallengeData(CURRENT_SCHEMA, mutable, claimed, trackedId, revision + 1L);
    }

    public ChallengeData withTracked(String trackedChallengeId) {
        Optional<String> canonical = TutorialChallengeCatalog.canonicalId(trackedChallengeId);
        // Unknown ids, and re-tracking the challenge already tracked, return this, so revision
        // moves only on a real change.
        if (canonical.isEmpty() || canonical.orElseThrow().equals(trackedId)) {
            return this;
        }
        return new ChallengeData(
                CURRENT_SCHEMA,
                progress,
                claimed,
                canonical.orElseThrow(),
                revision + 1L);
    }

    public ChallengeData withoutTracked(TutorialChallenge challenge) {
        // Clears tracking only when this challenge is the tracked one.
        if (!trackedId.equals(challenge.id())) {
            return this;
        }
        return new ChallengeData(CURRENT_SCHEMA, progress, claimed, "", revision + 1L);
    }

    public ChallengeData markClaimed(TutorialChallenge challenge) {
        if (isClaimed(challenge.id()) || !isComplete(challenge)) {
            return this;
        }
        LinkedHashSet<String> mutable = new LinkedHashSet<>(claimed);
        mutable.add(challenge.id());
        String nextTracked = trackedId;
        // Claiming the tracked challenge moves tracking to the catalog's next unclaimed challenge,
        // judged against a set that already includes this claim, or to nothing.
        if (trackedId.equals(challenge.id())) {
            nextTracked = TutorialChallengeCatalog.nextUnclaimed(challenge, mutable)
                    .map(TutorialChallenge::id)
                    .orElse("");
        }
        return new ChallengeData(CURRENT_SCHEMA, progress, mutable, nextTracked, revision + 1L);
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, ChallengeData> STREAM_CODEC =
            new StreamCodec<>() {
        @Override
        public ChallengeData decode(RegistryFriendlyByteBuf buffer) {
            // The version is read first and passed to the constructor, which throws for anything
            // outside 0..CURRENT_SCHEMA.
            int schemaVersion = buffer.readVarInt();
            List<TutorialChallenge> challenges = TutorialChallengeCatalog.ordered();
            LinkedHashMap<String, Integer> progress = new LinkedHashMap<>();
            // Exactly 42 varints follow, one per built-in row in catalog order, so the catalog
            // must have at least that many rows. Raw values pass through and are clamped by the
            // constructor.
            for (int index = 0; index < BUILT_IN_COUNT; index++) {
                int amount = buffer.readVarInt();
                if (amount != 0) {
                    progress.put(challenges.get(index).id(), amount);
                }
            }
            long bits = buffer.readLong();
            LinkedHashSet<String> claimed = new LinkedHashSet<>();
            for (int index = 0; index < challenges.size(); index++) {
                String id = challenges.get(index).id();
                if ((bits & (1L << claimBit(index))) != 0L) {
                    claimed.add(id);
                }
                // Rows past the built-in ones carry completion in their upper
                // bit, read back as progress 1.
                if (index >= BUILT_IN_COUNT && (bits & (1L << (claimBit(index) + 1))) != 0L) {
                    progress.put(id, 1);
                }
            }
            // Tracking travels as a 1-based index so that 0 can mean none; out-of-range values
            // also decode to none.
            int trackedOneBased = buffer.readVarInt();
            int trackedIndex = trackedOneBased - 1;
            String trackedId = trackedIndex < 0 || trackedIndex >= challenges.size()
                    ? ""
                    : challenges.get(trackedIndex).id();
            return new ChallengeData(schemaVersion, progress, claimed, trackedId, buffer.readVarLong());
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer, ChallengeData value) {
            buffer.writeVarInt(CURRENT_SCHEMA);
            List<TutorialChallenge> challenges = TutorialChallengeCatalog.ordered();
            long claimedBits = 0L;
            int trackedWire = 0;
            for (int index = 0; index < challenges.size(); index++) {
                String id = challenges.get(index).id();
                int amount = value.progress(id);
                if (index < BUILT_IN_COUNT) {
                    buffer.writeVarInt(amount);
                } else if (amount != 0) {
                    claimedBits |= 1L << (claimBit(index) + 1);
                }
                if (value.isClaimed(id)) {
                    claimedBits |= 1L << claimBit(index);
                }
                // Example: tracking the first row writes 1, and no match leaves 0.
                if (id.equals(value.trackedId())) {
                    trackedWire = index + 1;
                }
            }
            buffer.writeLong(claimedBits);
            buffer.writeVarInt(trackedWire);
            buffer.writeVarLong(value.revision());
        }
    };
}
