// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.api;

import de.ixvenia.dtccore.api.craft.CharacterCraftContract;
import de.ixvenia.dtccore.api.mission.MissionPhysicalProgress;
import de.ixvenia.dtccore.api.mission.PlayerMissionRewardBook;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/**
 * The character progression that b7_core reads from whichever mod owns it. One provider is bound
 * at a time (b7_skills binds itself at server start); every read goes to it, and with none bound
 * a read answers empty or unavailable.
 */
public final class CharacterProgressionApi {
    private static volatile Provider provider;

    private CharacterProgressionApi() {
    }

    /** What the owning mod answers; every method it leaves out answers empty. */
    public interface Provider {
        default Optional<Snapshot> snapshot(UUID player) {
            return Optional.empty();
        }

        default Optional<CharacterSkillRanks.Snapshot> skillRanksSnapshot(MinecraftServer server, UUID player) {
            return Optional.empty();
        }

        default Optional<Map<UUID, Optional<CharacterSkillRanks.Snapshot>>> skillRanksBatchSnapshot(MinecraftServer server, List<UUID> players) {
            return Optional.empty();
        }

        default AwardResult award(UUID player, AwardRequest request) {
            return AwardResult.unavailable();
        }

        default Optional<RepairOwnerView> repairOwnerView(UUID player) {
            return Optional.empty();
        }

        default AwardResult awardRepair(UUID player, BlockRepairCompletion.Receipt receipt) {
            return AwardResult.unavailable();
        }

        default MissionSnapshot missionSnapshot(UUID player) {
            return MissionSnapshot.unavailable();
        }

        default MissionResult mission(UUID player, MissionCommand command) {
            return MissionResult.unavailable();
        }

        default CharacterCraftContract.Snapshot craftSnapshot(MinecraftServer server, UUID player) {
            return CharacterCraftContract.Snapshot.unavailable();
        }

        default CharacterCraftContract.Result craft(MinecraftServer server, UUID player, CharacterCraftContract.Command command) {
            return CharacterCraftContract.Result.unavailable();
        }

        default Optional<BrawlingSnapshot> brawlingSnapshot(MinecraftServer server, UUID player) {
            return Optional.empty();
        }

        default Optional<ArmorCareSnapshot> armorCareSnapshot(MinecraftServer server, UUID player) {
            return Optional.empty();
        }

        default Optional<VitalsSnapshot> vitalsSnapshot(MinecraftServer server, UUID player) {
            return Optional.empty();
        }
    }

    /**
     * Binds the provider; closing the returned handle unbinds it again (only while it is still the
     * bound one). A second provider while one is bound is refused.
     */
    public static synchronized AutoCloseable register(Provider next) {
        if (next == null) throw new IllegalArgumentException("provider");
        if (provider != null) throw new IllegalStateException("Character progression provider already bound");
        provider = next;
        return () -> {
            synchronized (CharacterProgressionApi.class) {
                if (provider == next) provider = null;
            }
        };
    }

    /** The provider bound at this moment, to compare later with {@link ProviderWitness#current()}. */
    public static ProviderWitness providerWitness() {
        return new ProviderWitness(provider);
    }

    public static Optional<Snapshot> snapshot(UUID player) {
        Provider p = provider;
        return p == null ? Optional.empty() : p.snapshot(player);
    }

    public static Optional<CharacterSkillRanks.Snapshot> skillRanksSnapshot(MinecraftServer server, UUID player) {
        Provider p = provider;
        return p == null ? Optional.empty() : p.skillRanksSnapshot(server, player);
    }

    public static Optional<Map<UUID, Optional<CharacterSkillRanks.Snapshot>>> skillRanksBatchSnapshot(MinecraftServer server, List<UUID> players) {
        Provider p = provider;
        return p == null ? Optional.empty() : p.skillRanksBatchSnapshot(server, players);
    }

    public static AwardResult award(UUID player, AwardRequest request) {
        Provider p = provider;
        return p == null ? AwardResult.unavailable() : p.award(player, request);
    }

    /** The owner view a block repair is observed against when it begins. */
    public static Optional<RepairOwnerView> repairOwnerView(UUID player) {
        Provider p = provider;
        return p == null ? Optional.empty() : p.repairOwnerView(player);
    }

    /** Pays the XP of a finished block repair once, against the view it began with. */
    public static AwardResult awardRepair(UUID player, BlockRepairCompletion.Receipt receipt) {
        Provider p = provider;
        return p == null ? AwardResult.unavailable() : p.awardRepair(player, receipt);
    }

    public static MissionSnapshot missionSnapshot(UUID player) {
        Provider p = provider;
        return p == null ? MissionSnapshot.unavailable() : p.missionSnapshot(player);
    }

    public static MissionResult mission(UUID player, MissionCommand command) {
        Provider p = provider;
        return p == null ? MissionResult.unavailable() : p.mission(player, command);
    }

    public static CharacterCraftContract.Snapshot craftSnapshot(MinecraftServer server, UUID player) {
        Provider p = provider;
        return p == null ? CharacterCraftContract.Snapshot.unavailable() : p.craftSnapshot(server, player);
    }

    public static CharacterCraftContract.Result craft(MinecraftServer server, UUID player, CharacterCraftContract.Command command) {
        Provider p = provider;
        return p == null ? CharacterCraftContract.Result.unavailable() : p.craft(server, player, command);
    }

    public static Optional<BrawlingSnapshot> brawlingSnapshot(MinecraftServer server, UUID player) {
        Provider p = provider;
        return p == null ? Optional.empty() : p.brawlingSnapshot(server, player);
    }

    public static Optional<ArmorCareSnapshot> armorCareSnapshot(MinecraftServer server, UUID player) {
        Provider p = provider;
        return p == null ? Optional.empty() : p.armorCareSnapshot(server, player);
    }

    public static Optional<VitalsSnapshot> vitalsSnapshot(MinecraftServer server, UUID player) {
        Provider p = provider;
        return p == null ? Optional.empty() : p.vitalsSnapshot(server, player);
    }

    /** The provider seen when it was taken; current while that same provider is still bound. */
    public record ProviderWitness(Provider provider) {
        public boolean bound() {
            return provider != null;
        }

        public boolean current() {
            return provider != null && provider == CharacterProgressionApi.provider;
        }
    }

    /** The XP ledger of one character at one revision. */
    public record Snapshot(int schemaVersion, long revision, long lifetimeXp, int level, long xpInLevel,
                           long xpForNextLevel, int earnedLevelPoints, int availableLevelPoints) {
    }

    public enum AwardSource {
        CHALLENGE_CLAIMED,
        MEDICINE_CONSUMED,
        BOOK_CONSUMED,
        // b7_skills: confirmed kills (CharacterKillXpAttempt).
        KILL_CONFIRMED
    }

    /** One XP award, idempotent by its id and bound to the ledger revision it was quoted at. */
    public record AwardRequest(AwardSource source, UUID awardId, long amount, long expectedRevision) {
    }

    public record AwardResult(String code, long acceptedXp, long revision) {
        public static AwardResult unavailable() {
            return new AwardResult("unavailable", 0L, -1L);
        }
    }

    public record RepairOwnerView(Object ownerToken, Snapshot ledger, CharacterSkillRanks.Snapshot ranks) {
    }

    /** The brawling quote: the owner revision and ranks it was read at; its rank is the bare-hands rank. */
    public record BrawlingSnapshot(long ownerRevision, CharacterSkillRanks.Snapshot ranks) {
        public int rank() {
            return ranks.rank(CharacterSkillRanks.Role.BARE_HANDS);
        }
    }

    /** The armour care quote: the gear care rank for each weight class. */
    public record ArmorCareSnapshot(long ownerRevision, CharacterSkillRanks.Snapshot ranks) {
        public int lightRank() {
            return ranks.rank(CharacterSkillRanks.Role.LIGHT_GEAR_CARE);
        }

        public int mediumRank() {
            return ranks.rank(CharacterSkillRanks.Role.MEDIUM_GEAR_CARE);
        }

        public int heavyRank() {
            return ranks.rank(CharacterSkillRanks.Role.HEAVY_GEAR_CARE);
        }
    }

    /** The character's vitals as the owner sets them: the stamina maximum, at an owner revision. */
    public record VitalsSnapshot(long ownerRevision, CharacterSkillRanks.Snapshot ranks, float maxStamina) {
    }

    public enum MissionReadStatus {
        UNAVAILABLE,
        RECOVERY_REQUIRED,
        UNENROLLED,
        READY
    }

    public record MissionSnapshot(MissionReadStatus status, long ownerRevision,
                                  Optional<PlayerMissionRewardBook.Snapshot> book, Optional<UUID> enrollment) {
        public static MissionSnapshot unavailable() {
            return new MissionSnapshot(MissionReadStatus.UNAVAILABLE, -1L, Optional.empty(), Optional.empty());
        }
    }

    public enum MissionResultCode {
        COMMITTED,
        CONFLICT,
        ENROLLMENT_REQUIRED,
        FAILED_BEFORE_COMMIT,
        RECOVERY_REQUIRED,
        REVISION_EXHAUSTED,
        UNKNOWN_AFTER_COMMIT,
        UNAVAILABLE
    }

    public record MissionResult(MissionResultCode code, MissionSnapshot snapshot) {
        public static MissionResult unavailable() {
            return new MissionResult(MissionResultCode.UNAVAILABLE, MissionSnapshot.unavailable());
        }
    }

    public sealed interface MissionCommand permits EnrollMission, ConfirmPreEnrollment, BeginMissionPhysical,
            RecordMissionPhysical, LockMissionUncertain {
    }

    /** What an enrollment rests on: a pre-enrollment id when the player enrolled before joining. */
    public record EnrollmentProof(Optional<UUID> preEnrollment) {
    }

    /** The physical completion a mission slot reports for the attempt it was applied by. */
    public record PhysicalCompletion(MissionPhysicalProgress.Attempt attempt, int units) {
    }

    public record EnrollMission(EnrollmentProof proof) implements MissionCommand {
    }

    public record ConfirmPreEnrollment() implements MissionCommand {
    }

    public record BeginMissionPhysical(String key) implements MissionCommand {
    }

    public record RecordMissionPhysical(String key, PhysicalCompletion completion) implements MissionCommand {
    }

    public record LockMissionUncertain(String key) implements MissionCommand {
    }
}
