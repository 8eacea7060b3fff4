/*
 * Builds a Quote that pairs the melee reference of a player's held weapon with a snapshot of that
 * player's skill ranks, and derives from it the stamina cost, the appended damage and whether any
 * entity bonus applies. quote validates the player and stack, reads the snapshot, then repeats the
 * validation because the lookup runs in between. sameQuote recomputes a quote and compares it with
 * an earlier one by record equality.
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
import net.minecraft.world.item.ItemStack;

public final class MeleeSkillConsumer {
    private MeleeSkillConsumer() {
    }

    public static Optional<Quote> quote(ServerPlayer player, ItemStack stack) {
        ServerLevel level = player.level();
        MinecraftServer server = level.getServer();
        // The stack must be the very main-hand instance holding a single item, the call must be on
        // the server thread, the player must be alive, registered in the player list and neither
        // creative nor spectator, and HeavyAttackRules must resolve the stack.
        if (server == null || !server.isSameThread() || player.isRemoved()
            || !player.isAlive() || player.isCreative()
            || player.isSpectator() || server.getPlayerList().getPlayer(player.getUUID())
            != player
            || stack != player.getMainHandItem() || stack.isEmpty()
            || stack.getCount() != 1
            || HeavyAttackRules.resolve(stack).isEmpty()) {
            return Optional.empty();
        }
        MeleeReference reference = MeleeReferences.forStack(stack).orElse(null);
        if (MeleeSkillRules.role(reference).isEmpty()) {
            return Optional.empty();
        }
        // A copy of the stack and the selected slot are captured so the checks after the snapshot
        // lookup can tell whether the player, hand or stack changed in the meantime.
        ItemStack baseline = stack.copy();
        int slot = player.getInventory().getSelectedSlot();
        Optional<CharacterSkillRanks.Snapshot> snapshot =
            CharacterProgressionApi.skillRanksSnapshot(server, player.getUUID());
        // Any change found here, including a stack whose contents no longer match the copy, yields
        // no quote rather than one built on mixed state.
        if (snapshot.isEmpty() || player.isRemoved() || !player.isAlive()
            || player.isCreative()
            || player.isSpectator() || !server.isSameThread()
            || player.level() != level
            || server.getPlayerList().getPlayer(player.getUUID()) != player
            || player.getMainHandItem() != stack
            || player.getInventory().getSelectedSlot() != slot
            || !ItemStack.matches(baseline, stack)) {
            return Optional.empty();
        }
        return Optional.of(new Quote(reference, snapshot.get()));
    }

    /**
     * True only if a fresh quote can be built now and equals the given one in both reference and
     * snapshot.
     */
    static boolean sameQuote(ServerPlayer player, ItemStack stack, Quote quote) {
        return quote(player, stack).filter(quote::equals).isPresent();
    }

    public record Quote(MeleeReference reference,
        CharacterSkillRanks.Snapshot snapshot) {
        /**
         * Refuses references for which MeleeSkillRules has no role, which rank() relies on when it
         * calls orElseThrow on that role.
         */
        public Quote {
            Objects.requireNonNull(reference);
            Objects.requireNonNull(snapshot);
            if (MeleeSkillRules.role(reference).isEmpty()) {
                throw new IllegalArgumentException("unsupported melee family");
            }
        }

        public int rank() {
            return snapshot.rank(MeleeSkillRules.role(reference).orElseThrow());
        }

        public float cost(float base, boolean overextended) {
            return MeleeSkillRules.stamina(base, rank(), overextended);
        }

        /**
         * True if any source applies: a positive role rank, power-reserve head loss or bonus, a
         * stun baton with practical insight of at least 4, an admitted attribute rank, or a
         * positive field-medicine source.
         */
        boolean hasEntityBonus() {
            return rank() > 0
                || PowerHeadLossRules.eligible(reference,
                snapshot.rank(CharacterSkillRanks.Role.POWER_RESERVE))
                || MeleeSkillRules.powerReserveBonus(reference,
                snapshot.rank(CharacterSkillRanks.Role.POWER_RESERVE)) > 0.0D
                || reference == MeleeReferences.STUN_BATON
                && snapshot.rank(CharacterSkillRanks.Role.PRACTICAL_INSIGHT) >= 4
                || AttributeMeleeRules.admits(reference,
                AttributeMeleeRules.rank(reference, snapshot))
                || AttributeMeleeRules.medicineSource(reference,
                snapshot.rank(CharacterSkillRanks.Role.FIELD_MEDICINE)) > 0.0D;
        }

        /**
         * Passes the role rank and the power-reserve rank along with the caller's values, so the
         * result depends on the snapshot captured in the quote.
         */
        float append(float multiplied, double bonus, double weaponDamage) {
            return MeleeSkillRules.append(multiplied, bonus, rank(), weaponDamage,
                reference, snapshot.rank(CharacterSkillRanks.Role.POWER_RESERVE));
        }
    }
}
