// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.api;

import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;
import de.ixvenia.dtccore.blockhp.BlockMaterial;

import java.util.Optional;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;

/**
 * b7_core's block HP. Mods hand it the stamina debit for normal mining and a team-rank reader,
 * which it keeps and calls; block damage itself needs b7_core's profiles, so without them every
 * hit is rejected and no block belongs to an assembly.
 */
public final class BlockHpApi {
    private static NormalMiningDebit debit;
    private static Function<ServerPlayer, NormalMiningTeamRanks> teamReader;

    private BlockHpApi() {
    }

    public enum DamageKind {
        MELEE,
        MINING
    }

    public enum NormalMiningDebitResult {
        PAID,
        UNAFFORDABLE,
        REJECTED_BEFORE_DEBIT,
        UNCONFIRMED
    }

    public record DamageResult(boolean accepted, boolean destroyed, double remainingHp, BlockMaterial material) {
        public static final DamageResult REJECTED = new DamageResult(false, false, 0.0, null);
    }

    /** The ranks a team backs its miner with: the miner's own snapshot and the best teammate rank. */
    public record NormalMiningTeamRanks(CharacterSkillRanks.Snapshot recipient, int highestTeamRank) {
    }

    /** A multi-block assembly (door, gate) and its master position. */
    public record AssemblyDefinition(BlockPos master, int size) {
    }

    @FunctionalInterface
    public interface NormalMiningDebit {
        NormalMiningDebitResult debit(ServerPlayer player, ServerLevel level, ItemStack expectedHand, int selectedSlot);
    }

    public static synchronized void registerNormalMiningDebit(NormalMiningDebit next) {
        debit = next;
    }

    public static synchronized void registerNormalMiningTeamReader(Function<ServerPlayer, NormalMiningTeamRanks> next) {
        teamReader = next;
    }

    /** Charges a normal mining step through the registered debit; rejected with none. */
    public static NormalMiningDebitResult debitNormalMining(ServerPlayer player, ServerLevel level, ItemStack expectedHand, int selectedSlot) {
        NormalMiningDebit current = debit;
        return current == null ? NormalMiningDebitResult.REJECTED_BEFORE_DEBIT
            : current.debit(player, level, expectedHand, selectedSlot);
    }

    /** The team ranks the registered reader gives, or null. */
    public static NormalMiningTeamRanks normalMiningTeamRanks(ServerPlayer player) {
        Function<ServerPlayer, NormalMiningTeamRanks> current = teamReader;
        return current == null ? null : current.apply(player);
    }

    public static DamageResult damage(ServerLevel level, BlockPos pos, double damage, double armorPenetration, DamageKind kind, ServerPlayer actor) {
        return DamageResult.REJECTED;
    }

    /** The assembly the block is part of; a block on its own is its own master. */
    public static AssemblyDefinition assemblyDefinition(ServerLevel level, BlockPos pos, BlockState state) {
        return new AssemblyDefinition(pos, 1);
    }

    public static Optional<BlockPos> doorMaster(ServerLevel level, BlockPos pos) {
        return Optional.empty();
    }

    public static boolean isProtectionProbe(Event breakEvent) {
        return false;
    }

    public static boolean isPaidNormalMiningBreak(Event breakEvent) {
        return false;
    }

    public static boolean managedMiningExempt(ItemStack stack) {
        return false;
    }
}
