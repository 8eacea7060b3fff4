/*
 * Decides, from a player's raw saved record, whether character progression was absent, present,
 * legacy-only or unreadable, and carries that verdict forward as an authorization that later steps
 * must match by identity. inspect and inspectRelease classify the record during load.
 * observeRelease binds a ReleaseLoad to the player and server, and ReleaseLoad.complete checks it
 * against the attachments actually deserialized to yield a ReleaseObservation. That observation
 * then gates clones through clonedObservation and afterNativeCopy, and owner commits through
 * afterOwnerCommit, each step returning a new observation or a blocked one. Any thrown exception
 * becomes blocked or UNREADABLE instead of propagating.
 */
package de.ixvenia.pathweaver.progression;

import com.mojang.serialization.MapCodec;

import de.calsator.neofab.Bruecke;
import de.ixvenia.pathweaver.progression.tree.CharacterTreeOwnerData;
import de.ixvenia.pathweaver.registry.ModAttachments;

import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.ValueInput;

/** Inspects the raw attachment data of loaded player records. */
public final class CharacterLoadProvenance {
    private CharacterLoadProvenance() {}

    /**
     * Reports LOADED_ABSENT when the record has no attachment section or the section lacks the
     * character key, and LOADED_PRESENT when the key exists. It reports UNREADABLE when the
     * section is listed but its child cannot be opened, or when any read throws.
     */
    public static State inspect(ValueInput input) {
        try {
            if (!Bruecke.valueInputKeys(input).contains("fabric:attachments")) return State.LOADED_ABSENT;
            var attachments = input.child("fabric:attachments");
            // The key was listed yet no child came back, so absence cannot be proven.
            if (attachments.isEmpty()) return State.UNREADABLE;
            return Bruecke.valueInputKeys(attachments.get())
                    .contains("pathweaver_progression:character_progression")
                    ? State.LOADED_PRESENT : State.LOADED_ABSENT;
        } catch (RuntimeException ignored) {
            return State.UNREADABLE;
        }
    }

    /** Strictly reads the legacy progression attachment from the raw player record. */
    public static LegacyObservation inspectLegacy(ValueInput input) {
        // readable is false only when something threw. A missing attachment section or legacy key
        // counts as readable with no expected data, so LegacyObservation.matches then accepts any
        // value.
        try {
            var attachments = input.child("fabric:attachments");
            if (attachments.isEmpty() || !Bruecke.valueInputKeys(attachments.get()).contains("pathweaver_progression:progression")) {
                return new LegacyObservation(true, Optional.empty());
            }
            // orElseThrow sends a payload that does not decode as a compound into the catch below,
            // which yields an unreadable observation.
            CompoundTag raw = Bruecke.rawChildOrEmpty(attachments.get(), "pathweaver_progression:progression")
                    .read(MapCodec.assumeMapUnsafe(CompoundTag.CODEC))
                    .orElseThrow();
            return new LegacyObservation(true, Optional.of(readStrictLegacy(raw)));
        } catch (RuntimeException ignored) {
            return new LegacyObservation(false, Optional.empty());
        }
    }

    /**
     * Accepts only the exact key sets {levels} or {levels, last_upgrade}. Any extra key, wrong tag
     * type, unknown skill, non-integer or out-of-range rank throws IllegalArgumentException or
     * NoSuchElementException, both RuntimeExceptions that the callers catch. LinkedHashMap keeps
     * levels in the tag's key iteration order.
     */
    private static ProgressionData readStrictLegacy(CompoundTag raw) {
        if (!raw.keySet().equals(Set.of("levels"))
                && !raw.keySet().equals(Set.of("levels", "last_upgrade"))) throw new IllegalArgumentException("Legacy keys");
        if (!(raw.get("levels") instanceof CompoundTag levelTag)) throw new IllegalArgumentException("Legacy levels");
        Map<String, Integer> levels = new LinkedHashMap<>();
        for (String key : levelTag.keySet()) {
            // An empty Skill.byId throws here. The id equality check below also rejects keys that
            // byId resolves to a skill with a different id.
            Skill skill = Skill.byId(key).orElseThrow();
            Long level = CharacterProgressionStorage.exactInteger(levelTag.get(key));
            // Each rank is bounded by that skill's own maxLevel. A level of 0 is kept, but one
            // value above the cap rejects the whole record.
            if (!skill.id().equals(key) || level == null || level < 0L || level > skill.maxLevel()) {
                throw new IllegalArgumentException("Legacy rank");
            }
            levels.put(key, (int) level.longValue());
        }
        Optional<ProgressionData.UpgradeTransaction> receipt = Optional.empty();
        if (raw.contains("last_upgrade")) {
            if (!(raw.get("last_upgrade") instanceof CompoundTag receiptTag)) {
                throw new IllegalArgumentException("Legacy receipt");
            }
            // Only the four core fields are allowed, optionally with refundable as a fifth.
            if (!receiptTag.keySet().equals(Set.of("transaction_id", "skill_id", "previous_level", "paid_experience"))
                    && !receiptTag.keySet().equals(Set.of(
                            "transaction_id", "skill_id", "previous_level", "paid_experience", "refundable"))) {
                throw new IllegalArgumentException("Legacy receipt fields");
            }
            if (!(receiptTag.get("transaction_id") instanceof StringTag transactionId)
                    || !(receiptTag.get("skill_id") instanceof StringTag receiptSkillId)) {
                throw new IllegalArgumentException("Legacy receipt text");
            }
            Long previous = CharacterProgressionStorage.exactInteger(receiptTag.get("previous_level"));
            Long paid = CharacterProgressionStorage.exactInteger(receiptTag.get("paid_experience"));
            // A receipt without refundable is treated as refundable, i.e. 1.
            Long refundable = receiptTag.contains("refundable")
                    ? CharacterProgressionStorage.exactInteger(receiptTag.get("refundable")) : 1L;
            // These bounds make the int casts below lossless. paid is capped at Integer.MAX_VALUE
            // and previous at 100, and refundable must be exactly 0 or 1, which then maps to a
            // boolean.
            if (previous == null || previous < 0L || previous > 100L || paid == null || paid < 0L
                    || paid > Integer.MAX_VALUE || refundable == null || refundable < 0L || refundable > 1L) {
                throw new IllegalArgumentException("Legacy receipt number");
            }
            receipt = Optional.of(new ProgressionData.UpgradeTransaction(transactionId.value(),
                    receiptSkillId.value(), (int) previous.longValue(), (int) paid.longValue(), refundable.longValue() == 1L));
            // The built receipt must also pass its own structural check and name a known skill
            // whose id matches exactly.
            if (!receipt.orElseThrow().isStructurallyValid() || !Skill.byId(receiptSkillId.value()).orElseThrow().id()
                    .equals(receiptSkillId.value())) throw new IllegalArgumentException("Legacy receipt validity");
        }
        return new ProgressionData(levels, receipt);
    }

    /**
     * A record without the attachment section is proven absent, and a section holding only the
     * legacy key yields a legacy-only load. A character payload that already carries legacy or
     * tree owner data is taken as expected directly. Otherwise the character payload must be valid
     * with zero spent level points, and the legacy entry must be either missing or a strictly
     * valid compound; that gives a load keeping both for adoption. Every other shape, and any
     * exception, is blocked.
     */
    public static ReleaseLoad inspectRelease(ValueInput input) {
        try {
            if (!Bruecke.valueInputKeys(input).contains("fabric:attachments")) {
                return new ReleaseLoad(null, true);
            }
            var record = input.child("fabric:attachments");
            if (record.isEmpty()) return ReleaseLoad.blocked();
            var raw = record.orElseThrow().read(MapCodec.assumeMapUnsafe(CompoundTag.CODEC)).orElseThrow();
            String key = "pathweaver_progression:character_progression";
            // This is computed before branching because both the legacy-only branch and the
            // unowned-character branch need it. schema1LegacyAbsent later passes it to the
            // adoption policy.
            boolean legacyProvenAbsent = !raw.contains("pathweaver_progression:progression");
            if (!raw.contains(key)) {
                if (legacyProvenAbsent) return new ReleaseLoad(null, true);
                if (!(raw.get("pathweaver_progression:progression") instanceof CompoundTag legacyTag)) {
                    return ReleaseLoad.blocked();
                }
                return new ReleaseLoad(null, false, readStrictLegacy(legacyTag), null, null);
            }
            if (!(raw.get(key) instanceof CompoundTag characterTag)) return ReleaseLoad.blocked();
            var storage = CharacterProgressionStorage.fromPersisted(characterTag);
            if (authoritative(storage)) return new ReleaseLoad(storage, false);
            // An unowned character payload may be adopted only if it decodes to valid data with no
            // spent points. For example, spentLevelPoints of 3 leaves the filter empty and blocks
            // the load.
            if (storage.validData().filter(data -> data.spentLevelPoints() == 0).isEmpty()) {
                return ReleaseLoad.blocked();
            }
            // A legacy entry that exists but is not a compound blocks instead of being treated as
            // absent.
            if (!legacyProvenAbsent && !(raw.get("pathweaver_progression:progression") instanceof CompoundTag)) {
                return ReleaseLoad.blocked();
            }
            ProgressionData legacy = legacyProvenAbsent ? new ProgressionData()
                    : readStrictLegacy((CompoundTag) raw.get("pathweaver_progression:progression"));
            return new ReleaseLoad(storage, false, legacy, null, null, legacyProvenAbsent);
        } catch (RuntimeException ignored) {
            return ReleaseLoad.blocked();
        }
    }

    /**
     * This must run on the server thread with a live player. The result copies inspectRelease's
     * verdict and adds a weak player reference and the server. complete(ServerPlayer) can then
     * confirm it is called for the same player on the same server without keeping the player
     * reachable.
     */
    public static ReleaseLoad observeRelease(ServerPlayer player, ValueInput input) {
        if (!player.level().getServer().isSameThread() || player.isRemoved()) return ReleaseLoad.blocked();
        ReleaseLoad observed = inspectRelease(input);
        return new ReleaseLoad(observed.expected, observed.absent, observed.legacyOnly,
                new WeakReference<>(player), player.level().getServer(), observed.schema1LegacyAbsent);
    }

    /**
     * Moves an observation from source to target when the player object is replaced. Both must be
     * distinct objects on the same server and thread with the same UUID. The source's own
     * observation must still authorize its current attachments, and both character attachments
     * must be owned with equal save payloads. The result names the target storage as expected.
     */
    public static ReleaseObservation clonedObservation(ServerPlayer source, ServerPlayer target) {
        if (source == target || source.level().getServer() != target.level().getServer()
                || !target.level().getServer().isSameThread() || !source.getUUID().equals(target.getUUID())) {
            return ReleaseObservation.blocked();
        }
        var sourceData = source.getExistingDataOrNull(ModAttachments.CHARACTER_PROGRESSION.get());
        var targetData = target.getExistingDataOrNull(ModAttachments.CHARACTER_PROGRESSION.get());
        var sourceObservation = ((Access) source).dtc$characterReleaseObservation();
        if (!sourceObservation.authorizes(sourceData, source.getExistingDataOrNull(ModAttachments.PROGRESSION.get()))
                || !authoritative(sourceData) || !authoritative(targetData)
                || !sourceData.payloadForSave().equals(targetData.payloadForSave())) {
            return ReleaseObservation.blocked();
        }
        return sourceObservation.afterNativeCopy(sourceData, targetData);
    }

    /**
     * Owned means a storage carrying legacy or tree owner data; null counts as not owned.
     */
    private static boolean authoritative(CharacterProgressionStorage storage) {
        return storage != null && (storage.legacyOwnerData().isPresent() || storage.treeOwnerData().isPresent());
    }

    /**
     * A brand-new character is authorized only before any load has run, with neither attachment
     * present and no saved player file on disk. The result then expects a null storage and sets
     * absent.
     */
    public static ReleaseObservation freshObservation(ServerPlayer player) {
        if (!player.level().getServer().isSameThread()
                || ((Access) player).dtc$characterLoadState() != State.NEVER_LOADED
                || player.getExistingDataOrNull(ModAttachments.CHARACTER_PROGRESSION.get()) != null
                || player.getExistingDataOrNull(ModAttachments.PROGRESSION.get()) != null
                || !provenAbsent(player)) return ReleaseObservation.blocked();
        return new ReleaseObservation(null, true);
    }

    /**
     * A completed load that found no character key is proof enough. A player never loaded is
     * proven absent only when neither <uuid>.dat nor <uuid>.dat_old exists in the player
     * directory. Any other state, including LOADING or UNREADABLE, returns false.
     */
    public static boolean provenAbsent(ServerPlayer player) {
        State state = ((Access) player).dtc$characterLoadState();
        if (state == State.LOADED_ABSENT) return true;
        if (state != State.NEVER_LOADED) return false;
        MinecraftServer server = player.level().getServer();
        UUID uuid = player.getUUID();
        UUID singlePlayerUuid = server.getWorldData().getSinglePlayerUUID();
        // For the singleplayer owner, files are looked up under the world's stored singleplayer
        // UUID when one is set, instead of the player's own UUID.
        if (server.isSingleplayerOwner(player.nameAndId()) && singlePlayerUuid != null) uuid = singlePlayerUuid;
        Path data = Bruecke.playerDir(Bruecke.playerIo(server.getPlayerList())).toPath();
        return Files.notExists(data.resolve(uuid + ".dat")) && Files.notExists(data.resolve(uuid + ".dat_old"));
    }

    /**
     * The casts in this class assume every ServerPlayer passed in implements this interface.
     */
    public interface Access {
        State dtc$characterLoadState();
        void dtc$characterLoadBegin(ValueInput input);
        void dtc$characterLoadComplete();
        void dtc$characterCloneFrom(ServerPlayer source);
        void dtc$characterConfirmFresh();
        ReleaseObservation dtc$characterReleaseObservation();
        void dtc$characterOwnerCommitted(CharacterProgressionStorage before, CharacterProgressionStorage after);
    }

    public record LegacyObservation(boolean readable, Optional<ProgressionData> expected) {
        /**
         * An unreadable observation never matches. With no expected data any value matches,
         * including null; otherwise levels and last upgrade must both be equal.
         */
        public boolean matches(ProgressionData data) {
            if (!readable) return false;
            return expected.isEmpty() || (data != null && expected.get().levels().equals(data.levels())
                    && expected.get().lastUpgrade().equals(data.lastUpgrade()));
        }
    }

    /**
     * Holds a legacy-only adoption decision pinned to the exact attachment instances seen at load
     * completion. All checks compare by reference, so replacing either attachment invalidates it.
     */
    private static final class LegacyOnlyAdoption {
        private final WeakReference<ServerPlayer> player;
        private final MinecraftServer server;
        private final UUID id;
        private final ProgressionData loadedLegacy;
        private final CharacterProgressionStorage loadedCharacter;
        private final CharacterOwnerData adopted;

        private LegacyOnlyAdoption(ServerPlayer player, CharacterProgressionStorage loadedCharacter,
                ProgressionData loadedLegacy, CharacterOwnerData adopted) {
            this.player = new WeakReference<>(player);
            this.server = player.level().getServer();
            this.id = player.getUUID();
            this.loadedCharacter = loadedCharacter;
            this.loadedLegacy = loadedLegacy;
            this.adopted = adopted;
        }

        /**
         * The candidate must still be the same live player, checked on the server thread and
         * registered under its UUID. No purchase may be blocking it, and the legacy attachment
         * must be the same instance as at load.
         */
        private boolean current(ServerPlayer candidate) {
            return candidate != null && player.get() == candidate && candidate.level().getServer() == server
                    && server.isSameThread() && !candidate.isRemoved() && id.equals(candidate.getUUID())
                    && server.getPlayerList().getPlayer(id) == candidate
                    && !CharacterProgressionOwner.blockedByPurchase(id)
                    && candidate.getExistingDataOrNull(ModAttachments.PROGRESSION.get()) == loadedLegacy;
        }

        /**
         * Checked before adoption is written: the caller's expected storage and legacy data must
         * be the very instances recorded at load.
         */
        private boolean before(ServerPlayer candidate, CharacterProgressionStorage expected,
                ProgressionData legacy) {
            return expected == loadedCharacter && legacy == loadedLegacy && current(candidate)
                    && candidate.getExistingDataOrNull(ModAttachments.CHARACTER_PROGRESSION.get())
                    == loadedCharacter;
        }

        /**
         * Checked after the owner commit: the committed storage must be the one attached and must
         * carry exactly the adopted legacy owner data instance.
         */
        private boolean confirmed(CharacterProgressionStorage expected, CharacterProgressionStorage committed) {
            ServerPlayer candidate = player.get();
            return expected == loadedCharacter && committed != null && current(candidate)
                    && committed.legacyOwnerData().orElse(null) == adopted
                    && candidate.getExistingDataOrNull(ModAttachments.CHARACTER_PROGRESSION.get()) == committed;
        }
    }

    /**
     * Holds the result of inspecting the raw record at load time. expected holds an owned or
     * adoptable character payload, absent means no progression was recorded, and legacyOnly holds
     * legacy data kept for adoption. loadPlayer and loadServer are set only by observeRelease.
     */
    public static final class ReleaseLoad {
        private final CharacterProgressionStorage expected;
        private final boolean absent;
        private final boolean schema1LegacyAbsent;
        private final ProgressionData legacyOnly;
        private final WeakReference<ServerPlayer> loadPlayer;
        private final MinecraftServer loadServer;

        private ReleaseLoad(CharacterProgressionStorage expected, boolean absent) {
            this(expected, absent, null, null, null);
        }

        private ReleaseLoad(CharacterProgressionStorage expected, boolean absent,
                ProgressionData legacyOnly, WeakReference<ServerPlayer> loadPlayer,
                MinecraftServer loadServer) {
            this(expected, absent, legacyOnly, loadPlayer, loadServer, false);
        }

        private ReleaseLoad(CharacterProgressionStorage expected, boolean absent,
                ProgressionData legacyOnly, WeakReference<ServerPlayer> loadPlayer,
                MinecraftServer loadServer, boolean schema1LegacyAbsent) {
            this.expected = expected;
            this.absent = absent;
            this.legacyOnly = legacyOnly;
            this.loadPlayer = loadPlayer;
            this.loadServer = loadServer;
            this.schema1LegacyAbsent = schema1LegacyAbsent;
        }

        /**
         * Nothing is expected and absent is false, so complete can never turn this into a passing
         * observation: authoritative(null) is false and loadPlayer is null.
         */
        private static ReleaseLoad blocked() {
            return new ReleaseLoad(null, false);
        }

        /**
         * With no expected storage the legacy-only policy decides. Otherwise the ledger policy
         * receives the loaded payload, the migrated storage, the legacy data both as loaded and as
         * attached, and whether legacy was proven absent.
         */
        Optional<CharacterOwnerData> adoptionValue(CharacterProgressionStorage migrated,
                ProgressionData legacy) {
            return expected == null ? LegacyOnlyAdoptionPolicy.prepare(legacyOnly, migrated, legacy)
                    : LegacyLedgerAdoptionPolicy.prepare(expected, migrated, legacyOnly, legacy,
                            schema1LegacyAbsent);
        }

        /**
         * Legacy-only loads always block here because they go through adoption instead. An absent
         * load passes only if deserialization attached nothing. Otherwise the loaded and migrated
         * storages must both be owned with equal save payloads, and the migrated instance becomes
         * expected.
         */
        public ReleaseObservation complete(CharacterProgressionStorage migrated, ProgressionData legacy) {
            if (legacyOnly != null) return ReleaseObservation.blocked();
            if (absent) {
                return migrated == null && legacy == null
                        ? new ReleaseObservation(null, true) : ReleaseObservation.blocked();
            }
            return authoritative(expected) && authoritative(migrated)
                    && expected.payloadForSave().equals(migrated.payloadForSave())
                    ? new ReleaseObservation(migrated, false) : ReleaseObservation.blocked();
        }

        /**
         * Accepted only for the player and server recorded by observeRelease, on the server
         * thread, while the player is not removed. Loads without legacy data are compared
         * directly. Others ask the adoption policy and, if it yields owner data, wrap it in a
         * LegacyOnlyAdoption bound to the current attachment instances.
         */
        public ReleaseObservation complete(ServerPlayer player) {
            if (loadPlayer == null || loadPlayer.get() != player
                    || loadServer != player.level().getServer() || !loadServer.isSameThread()
                    || player.isRemoved()) {
                return ReleaseObservation.blocked();
            }
            CharacterProgressionStorage migrated =
                    player.getExistingDataOrNull(ModAttachments.CHARACTER_PROGRESSION.get());
            ProgressionData legacy = player.getExistingDataOrNull(ModAttachments.PROGRESSION.get());
            if (legacyOnly == null) return complete(migrated, legacy);
            return adoptionValue(migrated, legacy)
                    .map(adopted -> new ReleaseObservation(
                            new LegacyOnlyAdoption(player, migrated, legacy, adopted)))
                    .orElseGet(ReleaseObservation::blocked);
        }
    }

    /**
     * Carries one of three forms: an expected storage instance, the absent marker, or a pending
     * legacy adoption. Fields are final, so each transition returns a new instance or blocked.
     */
    public static final class ReleaseObservation {
        private final CharacterProgressionStorage expected;
        private final boolean absent;
        private final LegacyOnlyAdoption legacyOnly;

        private ReleaseObservation(CharacterProgressionStorage expected, boolean absent) {
            this.expected = expected;
            this.absent = absent;
            legacyOnly = null;
        }

        private ReleaseObservation(LegacyOnlyAdoption legacyOnly) {
            expected = null;
            absent = false;
            this.legacyOnly = legacyOnly;
        }

        /**
         * Returns an owned storage built from the adopted data only while the pending adoption
         * still matches the exact instances it was made from.
         */
        Optional<CharacterProgressionStorage> prepareLegacyAdoption(ServerPlayer player,
                CharacterProgressionStorage migrated, ProgressionData legacy) {
            return legacyOnly != null && legacyOnly.before(player, migrated, legacy)
                    ? Optional.of(CharacterProgressionStorage.owned(legacyOnly.adopted))
                    : Optional.empty();
        }

        public static ReleaseObservation blocked() {
            return new ReleaseObservation(null, false);
        }

        /**
         * The attached storage must be the very instance this observation recorded. Absent
         * requires both attachments to still be null; otherwise the current storage must be owned.
         */
        boolean authorizes(CharacterProgressionStorage current, ProgressionData currentLegacy) {
            return expected == current && (absent
                    ? current == null && currentLegacy == null : authoritative(current));
        }

        /**
         * source must be the expected instance of a non-absent observation, and both storages must
         * be owned with equal payloads; the target then becomes expected.
         */
        public ReleaseObservation afterNativeCopy(CharacterProgressionStorage source,
                CharacterProgressionStorage target) {
            return expected != source || absent || !authoritative(source) || !authoritative(target)
                    || !source.payloadForSave().equals(target.payloadForSave())
                    ? blocked() : new ReleaseObservation(target, false);
        }

        public ReleaseObservation afterOwnerCommit(CharacterProgressionStorage before,
                CharacterProgressionStorage after) {
            if (legacyOnly != null) {
                return legacyOnly.confirmed(before, after)
                        ? new ReleaseObservation(after, false) : blocked();
            }
            // before must be the expected instance and after must always be owned. For a
            // non-absent observation, before must also be owned.
            if (before != expected || (!absent && !authoritative(before)) || !authoritative(after)) {
                return blocked();
            }
            // From absent, only a fresh legacy owner, or a new-character tree at revision 0, is
            // accepted.
            if (absent) {
                if (after.legacyOwnerData().filter(LegacyLedgerAdoptionPolicy::freshOwner).isPresent()) {
                    return new ReleaseObservation(after, false);
                }
                return after.treeOwnerData().filter(tree -> tree.origin().kind()
                        == CharacterTreeOwnerData.OriginKind.NEW_CHARACTER
                        && tree.ledger().revision() == 0L).isPresent()
                        ? new ReleaseObservation(after, false) : blocked();
            }
            // An existing tree may not change origin or lower its revision or lifetime XP. For
            // example, revision 5 to 4 blocks, while 5 to 5 passes.
            if (before.treeOwnerData().isPresent()) {
                CharacterTreeOwnerData oldTree = before.treeOwnerData().orElseThrow();
                Optional<CharacterTreeOwnerData> newTree = after.treeOwnerData();
                if (newTree.isEmpty() || !oldTree.origin().equals(newTree.orElseThrow().origin())
                        || newTree.orElseThrow().ledger().revision() < oldTree.ledger().revision()
                        || newTree.orElseThrow().ledger().lifetimeXp() < oldTree.ledger().lifetimeXp()) {
                    return blocked();
                }
            } else if (after.treeOwnerData().isPresent()) {
                // A legacy owner becoming a tree must produce a SCHEMA2_RELEASE origin whose
                // source revision and digest match the old legacy ledger. A legacy-to-legacy
                // commit skips this branch and passes.
                CharacterOwnerData oldLegacy = before.legacyOwnerData().orElseThrow();
                CharacterTreeOwnerData.Origin origin = after.treeOwnerData().orElseThrow().origin();
                if (origin.kind() != CharacterTreeOwnerData.OriginKind.SCHEMA2_RELEASE
                        || origin.sourceRevision() != oldLegacy.ledger().revision()
                        || !origin.sourceDigest()
                        .equals(CharacterTreeOwnerData.legacyDigest(oldLegacy))) {
                    return blocked();
                }
            }
            return new ReleaseObservation(after, false);
        }
    }

    /**
     * provenAbsent accepts only LOADED_ABSENT, or NEVER_LOADED with no save file. inspect produces
     * LOADED_ABSENT, LOADED_PRESENT and UNREADABLE.
     */
    public enum State { NEVER_LOADED, LOADING, LOADED_ABSENT, LOADED_PRESENT, UNREADABLE }
}
