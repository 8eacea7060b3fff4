/*
 * Where b7_skills meets b7_core: bind registers this mod as the provider that b7_core's
 * CharacterProgressionApi routes to for the running server, and marks tree release ready; closing
 * the returned handle takes both back. Every routed call finds the player on the bound server and
 * goes through CharacterProgressionOwner, so b7_core and b7_survival read and write characters
 * only through the owner's checks.
 */
package de.ixvenia.pathweaver.progression;

import de.ixvenia.dtccore.api.BlockRepairCompletion;
import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.craft.CharacterCraftContract;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;
import de.ixvenia.pathweaver.progression.tree.CharacterTreeAwardPolicy;
import de.ixvenia.pathweaver.progression.tree.CharacterTreeOwnerData;
import de.ixvenia.pathweaver.registry.ModAttachments;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Holds no state of its own; the bound server lives only in the Provider instance that bind
 * creates, and each Provider call resolves the player again instead of caching it.
 */
public final class CharacterCoreBridge {
    /** Ledger schema of the snapshots handed to b7_core. */
    static final int LEDGER_SCHEMA = 1;

    private CharacterCoreBridge() {}

    /**
     * The provider is registered before readiness is raised to READY, so READY is only set once
     * b7_core can route calls here.
     */
    public static AutoCloseable bind(MinecraftServer server) {
        // A null server fails here, before anything is registered or readiness is touched.
        Objects.requireNonNull(server);
        AutoCloseable registration = CharacterProgressionApi.register(new Provider(server));
        CharacterTreeReleaseReadiness.set(CharacterTreeReleaseReadiness.Status.READY);
        // The handle lowers readiness to CONSUMERS_UNAVAILABLE before closing the registration,
        // the reverse of the order bind used to raise them.
        return () -> {
            CharacterTreeReleaseReadiness.set(CharacterTreeReleaseReadiness.Status.CONSUMERS_UNAVAILABLE);
            registration.close();
        };
    }

    /** The ledger of a tree owner as b7_core sees it; empty for any other storage. */
    public static Optional<CharacterProgressionApi.Snapshot> snapshotOf(CharacterProgressionStorage storage) {
        // A null storage and a storage without tree owner data both yield empty.
        if (storage == null) return Optional.empty();
        // Copies the ledger's revision, lifetime XP, level, XP within the level, XP needed for the
        // next level, and earned and available level points, behind the fixed schema number.
        return storage.treeOwnerData().map(CharacterTreeOwnerData::ledger).map(ledger -> new CharacterProgressionApi.Snapshot(
                LEDGER_SCHEMA, ledger.revision(), ledger.lifetimeXp(), ledger.level(), ledger.progress().xpInLevel(),
                ledger.progress().xpForNextLevel(), ledger.earnedLevelPoints(), ledger.availableLevelPoints()));
    }

    /**
     * Keeps the policy's code and accepted XP, and reports the revision of the ledger in the
     * resulting state, that is the revision after the award.
     */
    public static CharacterProgressionApi.AwardResult treeResult(CharacterTreeAwardPolicy.Result result) {
        return new CharacterProgressionApi.AwardResult(result.code(), result.acceptedXp(),
                result.state().ledger().revision());
    }

    /**
     * Methods that take a requested server answer only when it is this exact instance, compared by
     * identity; any other server gets empty or an unavailable result.
     */
    private record Provider(MinecraftServer server) implements CharacterProgressionApi.Provider {
        /**
         * Resolves only on the bound server's own thread; a null id, a call from another thread or
         * a player not on the player list gives empty.
         */
        private Optional<ServerPlayer> player(UUID playerId) {
            if (playerId == null || !server.isSameThread()) return Optional.empty();
            return Optional.ofNullable(server.getPlayerList().getPlayer(playerId));
        }

        @Override
        public Optional<CharacterProgressionApi.Snapshot> snapshot(UUID playerId) {
            // Empty when the player cannot be resolved or its storage has no tree owner data.
            return player(playerId).map(CharacterProgressionOwner::existing).flatMap(CharacterCoreBridge::snapshotOf);
        }

        @Override
        public Optional<CharacterSkillRanks.Snapshot> skillRanksSnapshot(MinecraftServer requested, UUID playerId) {
            if (requested != server) return Optional.empty();
            return player(playerId).flatMap(player -> {
                CharacterProgressionStorage storage = CharacterProgressionOwner.existing(player);
                // The projection also needs the player object to implement
                // CharacterLoadProvenance.Access for its release observation; other players get
                // empty. The PROGRESSION attachment is passed as null when the player has none.
                return player instanceof CharacterLoadProvenance.Access access
                        ? CharacterSkillRankProjection.project(playerId, storage,
                        player.getExistingDataOrNull(ModAttachments.PROGRESSION.get()),
                        access.dtc$characterReleaseObservation())
                        : Optional.empty();
            });
        }

        @Override
        public CharacterProgressionApi.AwardResult award(UUID playerId, CharacterProgressionApi.AwardRequest request) {
            ServerPlayer player = player(playerId).orElse(null);
            if (player == null || request == null) return CharacterProgressionApi.AwardResult.unavailable();
            // AwardKind needs a constant with the same name as the request's source; valueOf
            // throws IllegalArgumentException otherwise.
            CharacterOwnerData.AwardKind kind = CharacterOwnerData.AwardKind.valueOf(request.source().name());
            // An empty result from awardTree becomes an unavailable result rather than a failure
            // code.
            return CharacterProgressionOwner.awardTree(player, kind, request.awardId(), request.amount(),
                    request.expectedRevision()).map(CharacterCoreBridge::treeResult)
                    .orElseGet(CharacterProgressionApi.AwardResult::unavailable);
        }

        @Override
        public Optional<CharacterProgressionApi.RepairOwnerView> repairOwnerView(UUID playerId) {
            return player(playerId).flatMap(CharacterProgressionOwner::repairOwnerView);
        }

        @Override
        public CharacterProgressionApi.AwardResult awardRepair(UUID playerId, BlockRepairCompletion.Receipt receipt) {
            ServerPlayer player = player(playerId).orElse(null);
            // A missing player or a null receipt is answered as unavailable without reaching the
            // owner.
            return player == null || receipt == null ? CharacterProgressionApi.AwardResult.unavailable()
                    : CharacterProgressionOwner.awardRepair(player, receipt);
        }

        @Override
        public CharacterProgressionApi.MissionSnapshot missionSnapshot(UUID playerId) {
            return player(playerId).map(CharacterProgressionOwner::missionSnapshot)
                    .orElseGet(CharacterProgressionApi.MissionSnapshot::unavailable);
        }

        @Override
        public CharacterProgressionApi.MissionResult mission(UUID playerId, CharacterProgressionApi.MissionCommand command) {
            // The command is forwarded without any check here.
            return player(playerId).map(player -> CharacterProgressionOwner.mission(player, command))
                    .orElseGet(CharacterProgressionApi.MissionResult::unavailable);
        }

        @Override
        public CharacterCraftContract.Snapshot craftSnapshot(MinecraftServer requested, UUID playerId) {
            // The server identity check comes before the player lookup.
            if (requested != server) return CharacterCraftContract.Snapshot.unavailable();
            return player(playerId).map(CharacterProgressionOwner::craftSnapshot)
                    .orElseGet(CharacterCraftContract.Snapshot::unavailable);
        }

        @Override
        public CharacterCraftContract.Result craft(MinecraftServer requested, UUID playerId,
                                                   CharacterCraftContract.Command command) {
            if (requested != server) return CharacterCraftContract.Result.unavailable();
            return player(playerId).map(player -> CharacterProgressionOwner.craft(player, command))
                    .orElseGet(CharacterCraftContract.Result::unavailable);
        }

        @Override
        public Optional<Map<UUID, Optional<CharacterSkillRanks.Snapshot>>> skillRanksBatchSnapshot(
                MinecraftServer requested, List<UUID> players) {
            // Example: ids [a, b, a] give the map {a, b} in that order, since a repeated id
            // overwrites its own entry; an id whose player cannot be resolved maps to an empty
            // Optional instead of being dropped.
            if (requested != server || players == null) return Optional.empty();
            Map<UUID, Optional<CharacterSkillRanks.Snapshot>> ranks = new LinkedHashMap<>();
            for (UUID playerId : players) ranks.put(playerId, skillRanksSnapshot(requested, playerId));
            return Optional.of(ranks);
        }

        @Override
        public Optional<CharacterProgressionApi.BrawlingSnapshot> brawlingSnapshot(MinecraftServer requested, UUID playerId) {
            // Empty whenever the rank snapshot is empty; otherwise the ranks are wrapped with
            // their own owner revision.
            return skillRanksSnapshot(requested, playerId).map(ranks ->
                    new CharacterProgressionApi.BrawlingSnapshot(ranks.ownerRevision(), ranks));
        }

        @Override
        public Optional<CharacterProgressionApi.ArmorCareSnapshot> armorCareSnapshot(MinecraftServer requested,
                                                                                      UUID playerId) {
            return skillRanksSnapshot(requested, playerId).map(ranks ->
                    new CharacterProgressionApi.ArmorCareSnapshot(ranks.ownerRevision(), ranks));
        }

        @Override
        public Optional<CharacterProgressionApi.VitalsSnapshot> vitalsSnapshot(MinecraftServer requested, UUID playerId) {
            // Needs both the rank snapshot and the tree view; if either is missing the whole
            // result is empty. Stamina comes from the rank of CharacterHealthEffects.NODE.
            Optional<CharacterSkillRanks.Snapshot> ranks = skillRanksSnapshot(requested, playerId);
            Optional<Integer> survival = player(playerId).flatMap(CharacterProgressionOwner::treeView)
                    .map(tree -> tree.rank(CharacterHealthEffects.NODE));
            return ranks.flatMap(snapshot -> survival.map(rank -> new CharacterProgressionApi.VitalsSnapshot(
                    snapshot.ownerRevision(), snapshot, CharacterHealthEffects.maxStamina(rank))));
        }
    }
}
