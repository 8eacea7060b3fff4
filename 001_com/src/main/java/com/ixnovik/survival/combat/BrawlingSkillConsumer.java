/*
 * Decides whether a held stack is a brawling weapon and reads the player's brawling skill from DTC
 * Core, for stamina costs and paid-strike quotes. reference limits brawling to four named melee
 * references, and snapshot reads only on the server thread, for the player object registered under
 * that UUID. paidQuote makes several progression reads and checks the whole strike context again
 * after each one. It accepts the quote only if the ranks did not change across the reads and all
 * revisions and ranks agree.
 */
package com.ixnovik.survival.combat;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;
import de.ixvenia.dtccore.blockhp.MeleeReference;
import de.ixvenia.dtccore.blockhp.MeleeReferences;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

/** Server-side reader for a current DTC Core brawling snapshot. */
public final class BrawlingSkillConsumer {

    private BrawlingSkillConsumer() {}

    /** A true bare hand, or one canonical wrap, to a named DTC Core reference. */
    static MeleeReference reference(ItemStack hand) {
        // Any other reference, or none at all, yields null, which callers treat as not brawling.
        MeleeReference resolved = MeleeReferences.forStack(hand).orElse(null);
        return resolved == MeleeReferences.FISTS
                || resolved == MeleeReferences.KNUCKLE_WRAPS
                || resolved == MeleeReferences.IRON_KNUCKLES
                || resolved == MeleeReferences.STEEL_KNUCKLES
                        ? resolved : null;
    }

    public static Optional<CharacterProgressionApi.BrawlingSnapshot>
            snapshot(ServerPlayer player) {
        // Returns empty off the server thread, or when the player is removed or is no longer the
        // object registered for its UUID.
        MinecraftServer server = player.level().getServer();
        return server == null || !server.isSameThread() || player.isRemoved()
                || server.getPlayerList().getPlayer(player.getUUID()) != player
                ? Optional.empty()
                : CharacterProgressionApi.brawlingSnapshot(server, player.getUUID());
    }

    /**
     * The brawling reference and skill observation read for a paid strike.
     */
    public record PaidQuote(
            MeleeReference reference,
            CombatRecoveryRules.Observation observation) {

        /**
         * The compact constructor refuses null parts and any reference outside the four brawling
         * ones, so rank, resilience and cost always read from a valid observation.
         */
        public PaidQuote {
            Objects.requireNonNull(reference);
            Objects.requireNonNull(observation);
            if (reference != MeleeReferences.FISTS
                    && reference != MeleeReferences.KNUCKLE_WRAPS
                    && reference != MeleeReferences.IRON_KNUCKLES
                    && reference != MeleeReferences.STEEL_KNUCKLES) {
                throw new IllegalArgumentException(
                        "unsupported brawling reference");
            }
        }

        public int rank() {
            return observation.ranks().rank(
                    CharacterSkillRanks.Role.BARE_HANDS);
        }

        public int resilience() {
            return observation.ranks().rank(
                    CharacterSkillRanks.Role.RESILIENCE);
        }

        /**
         * Gives the normal-swing cost only. For example, base 10 at rank 2 costs 8.5.
         */
        public float cost(float base) {
            return BrawlingSkillMath.stamina(base, rank(), false);
        }
    }

    /** Reads a consistent quote, re-checking the paid context between reads. */
    public static Optional<PaidQuote> paidQuote(
            ServerPlayer player, Entity target, ItemStack selected) {
        ServerLevel level = player.level();
        // The entry hand copy and slot are the baseline that every paidContext check compares
        // against.
        ItemStack entryHand = selected.copy();
        int entrySlot = player.getInventory().getSelectedSlot();
        if (!paidContext(
                player, target, level, selected, entryHand, entrySlot)) {
            return Optional.empty();
        }
        MeleeReference entryReference = reference(selected);
        if (entryReference == null) {
            return Optional.empty();
        }
        // A full paidContext check follows each read, so a strike that changed mid-read yields
        // empty rather than a quote mixed from two states.
        try {
            Optional<CharacterSkillRanks.Snapshot> entryRanks =
                    CharacterProgressionApi.skillRanksSnapshot(
                            level.getServer(), player.getUUID());
            if (entryRanks.isEmpty() || !paidContext(player, target, level, selected,
                    entryHand, entrySlot)) {
                return Optional.empty();
            }
            Optional<CharacterProgressionApi.Snapshot> global =
                    CharacterProgressionApi.snapshot(player.getUUID());
            if (global.isEmpty() || !paidContext(player, target, level, selected,
                    entryHand, entrySlot)) {
                return Optional.empty();
            }
            Optional<CharacterProgressionApi.BrawlingSnapshot> snapshot =
                    snapshot(player);
            if (snapshot.isEmpty() || !paidContext(player, target, level, selected,
                    entryHand, entrySlot)) {
                return Optional.empty();
            }
            // The ranks are read a second time and must equal the entry read. The skill-rank,
            // global and brawling revisions must agree, the bare-hands rank must match, and the
            // reference must not have changed.
            Optional<CharacterSkillRanks.Snapshot> exitRanks =
                    CharacterProgressionApi.skillRanksSnapshot(
                            level.getServer(), player.getUUID());
            MeleeReference exitReference = reference(selected);
            return exitRanks.isPresent() && entryRanks.equals(exitRanks)
                            && paidContext(player, target, level, selected, entryHand,
                                    entrySlot)
                            && exitRanks.get().ownerRevision() == global.get().revision()
                            && snapshot.get().ownerRevision()
                                    == exitRanks.get().ownerRevision()
                            && snapshot.get().rank()
                                    == exitRanks.get().rank(
                                            CharacterSkillRanks.Role.BARE_HANDS)
                            && exitReference == entryReference
                    ? Optional.of(new PaidQuote(entryReference,
                            new CombatRecoveryRules.Observation(
                                    exitRanks.get(), global.get())))
                    : Optional.empty();
        } catch (LinkageError | RuntimeException ignored) {
            return Optional.empty();
        }
    }

    /** Whether a fresh quote equals the expected one. */
    static boolean samePaidQuote(
            ServerPlayer player,
            Entity target,
            ItemStack selected,
            PaidQuote expected) {
        // PaidQuote is a record, so equals compares its reference and observation components.
        return paidQuote(player, target, selected)
                .filter(expected::equals).isPresent();
    }

    private static boolean paidContext(
            ServerPlayer player,
            Entity target,
            ServerLevel level,
            ItemStack selected,
            ItemStack entryHand,
            int entrySlot) {
        // Beyond identity, level and liveness checks, this excludes spectators, creative-mode
        // players (instabuild), and any non-empty hand stack whose count is not 1.
        ItemStack current = player.getMainHandItem();
        return level.getServer().isSameThread()
                && player.level() == level && target.level() == level
                && level.getServer().getPlayerList().getPlayer(player.getUUID())
                        == player
                && level.getEntity(target.getUUID()) == target
                && player.isAlive() && !player.isRemoved()
                && !player.isSpectator() && !player.getAbilities().instabuild
                && target.isAlive() && !target.isRemoved()
                && player.getInventory().getSelectedSlot() == entrySlot
                && (entryHand.isEmpty() ? current.isEmpty()
                        : current == selected)
                && ItemStack.matches(entryHand, current)
                && (entryHand.isEmpty() || current.getCount() == 1);
    }

    public static float normalCost(ServerPlayer player, ItemStack hand,
            float base) {
        // Falls back to the unreduced base for a non-brawling hand, or when no snapshot is
        // available.
        return reference(hand) == null ? base : snapshot(player)
                .map(s -> BrawlingSkillMath.stamina(base, s.rank(), false))
                .orElse(base);
    }
}
