/*
 * Prices and applies the extra melee damage of a motor glaive device on the server thread. quote
 * checks the player and the single stack held in the main hand, fetches the player's skill-rank
 * snapshot and returns a Quote of item id and ranks. sameQuote recomputes that quote and compares
 * it for equality, so any change in the item or the ranks voids an earlier quote. capture builds a
 * MeleeSkillDamageScope.Capture once the device confirmed by NormalMeleePaymentScope still
 * matches, and append later rewrites the incoming damage amount from that capture.
 */
package com.ixnovik.survival.combat;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.skill.CharacterSkillRanks;
import de.ixvenia.dtccore.blockhp.MeleeReferences;
import de.ixvenia.dtccore.combat.CombatDeviceRules;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import de.calsator.neofab.neoforge.event.entity.living.LivingIncomingDamageEvent;

public final class CombatDeviceMeleeScope
{
    private CombatDeviceMeleeScope() { }

    /**
     * Empty for creative or spectator players, for a player object the player list no longer
     * holds, or when hand is not the main-hand stack itself, is empty, or has a count other than
     * 1.
     */
    static Optional<Quote> quote(ServerPlayer player, ItemStack hand)
    {
        ServerLevel level = player.level();
        MinecraftServer server = level.getServer();
        if(server == null || !server.isSameThread() || player.isRemoved()
                || !player.isAlive() || player.isCreative() || player.isSpectator()
                || server.getPlayerList().getPlayer(player.getUUID()) != player
                || hand != player.getMainHandItem() || hand.isEmpty() || hand.getCount() != 1)
            return Optional.empty();
        String itemId = BuiltInRegistries.ITEM.getKey(hand.getItem()).toString();
        // Only motor glaive items qualify, and a stack that MeleeReferences already resolves is
        // excluded.
        if(!CombatDeviceRules.motorGlaive(itemId) || MeleeReferences.forStack(hand).isPresent())
            return Optional.empty();
        // The copy lets ItemStack.matches detect changes made in place to the same stack object,
        // which the identity check against getMainHandItem cannot see.
        ItemStack verifiedHand = hand.copy();
        int selectedSlot = player.getInventory().getSelectedSlot();
        Optional<CharacterSkillRanks.Snapshot> ranks = CharacterProgressionApi
                .skillRanksSnapshot(server, player.getUUID());
        // All earlier conditions are checked again after the snapshot call, and the selected
        // hotbar slot must not have changed, so a quote is only issued if nothing moved meanwhile.
        if(ranks.isEmpty() || player.isRemoved() || !player.isAlive()
                || player.isCreative() || player.isSpectator() || !server.isSameThread()
                || player.level() != level
                || server.getPlayerList().getPlayer(player.getUUID()) != player
                || player.getMainHandItem() != hand
                || player.getInventory().getSelectedSlot() != selectedSlot
                || !ItemStack.matches(verifiedHand, hand)) return Optional.empty();
        return Optional.of(new Quote(itemId, ranks.get()));
    }

    static boolean sameQuote(ServerPlayer player, ItemStack hand, Quote quote)
    {
        // Equality covers both the item id and the whole rank snapshot, so any rank change after
        // quoting fails this check.
        return quote != null && quote(player, hand).filter(quote::equals).isPresent();
    }

    static MeleeSkillDamageScope.Capture capture(ServerPlayer player,
            Entity target, DamageSource source,
            ItemStack weapon, float mc, float strength,
            NormalMeleePaymentScope.Invocation invocation)
    {
        Quote device = NormalMeleePaymentScope
                .confirmedDevice(player, target, invocation);
        // Rejects a device whose REMOTE_SUPPORT rank is 0, or whose quote no longer matches the
        // weapon now held.
        if(device == null || !device.admitted() || !sameQuote(player, weapon, device)) return null;
        double base = nativeItemDamage(weapon);
        // A non-finite or non-positive value leaves no native base to scale, so no capture is
        // made.
        if(!Double.isFinite(base) || base <= 0) return null;
        return new MeleeSkillDamageScope.Capture(player, target, source, weapon, device, base,
                strength, mc);
    }

    /**
     * Applies the stack's attack-damage modifiers for the main hand to a base of 1.0; a stack
     * without that component uses the empty set and so yields 1.0.
     */
    static double nativeItemDamage(ItemStack weapon)
    {
        return weapon.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS,
                ItemAttributeModifiers.EMPTY).compute(Attributes.ATTACK_DAMAGE, 1.0,
                        EquipmentSlot.MAINHAND);
    }

    static boolean current(MeleeSkillDamageScope.Capture capture)
    {
        return capture.device != null && sameQuote(capture.player, capture.hand, capture.device);
    }

    static void append(MeleeSkillDamageScope.Capture capture,
            LivingIncomingDamageEvent event,
            float afterMagic)
    {
        // Skips a cancelled event, or one whose amount no longer equals afterMagic bit for bit, so
        // a value changed by another handler is never overwritten.
        if(capture.device == null || event.isCanceled()
                || Float.floatToIntBits(event.getAmount()) != Float.floatToIntBits(afterMagic))
            return;
        // BrawlingSkillMath computes the own normal basis from the capture, and
        // CombatDeviceRules.append combines it with the current amount and the device rank.
        float own = CombatDeviceRules.append(afterMagic,
                BrawlingSkillMath.ownNormalBasis(capture.referenceMc, capture.scale,
                        capture.nativeScaledBase, capture.itemBonus, capture.critical,
                        capture.magicBoost, capture.primaryAmount),
                capture.device.rank());
        // The event is only changed when the amount actually differs.
        if(Float.floatToIntBits(own) != Float.floatToIntBits(afterMagic))
            event.setAmount(own);
    }

    public record Quote(String itemId, CharacterSkillRanks.Snapshot snapshot)
    {
        public Quote
        {
            Objects.requireNonNull(itemId);
            Objects.requireNonNull(snapshot);
            // Any item other than a motor glaive fails construction, so every Quote names a
            // supported device.
            if(!CombatDeviceRules.motorGlaive(itemId))
                throw new IllegalArgumentException("unsupported combat device");
        }

        public int rank()
        {
            // The device rank is the player's REMOTE_SUPPORT skill rank.
            return snapshot.rank(CharacterSkillRanks.Role.REMOTE_SUPPORT);
        }

        boolean admitted()
        {
            return rank() > 0;
        }
    }
}
