/*
 * Gives other mods static queries for a player's special-book effects: extra loot quantity, bonus
 * item counts, lockpick time and break reductions, and vehicle self-damage. Most queries sum
 * per-kind contributions from SpecialBookEffects and clamp them through a
 * SpecialBookEffectChannel. The rest delegate to FieldBookRules or FieldBookRuntime. A null player
 * gives 0, except in vehicleSelfDamage, which passes its arguments on unchecked.
 */
package com.ixnovik.survival.api;

import com.ixnovik.survival.specialbook.FieldBookRules;
import com.ixnovik.survival.specialbook.FieldBookRuntime;
import com.ixnovik.survival.specialbook.SpecialBookEffectChannel;
import com.ixnovik.survival.specialbook.SpecialBookEffectKind;
import com.ixnovik.survival.specialbook.SpecialBookEffects;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** Public adapter for special book effects on loot, lockpicking and vehicles. */
public final class SpecialBookEffectApi {
    private SpecialBookEffectApi() {}

    /**
     * Sums the bonuses of every matching loot tag, the gold bonus for money or gold, and the
     * "everything" bonus, clamped by the loot quantity channel.
     */
    public static double lootQuantityBonus(ServerPlayer player, ItemStack stack) {
        if (player == null || stack == null || stack.isEmpty()) return 0.0;
        // Unstackable items (max stack 1) and items tagged LOOT_EXCLUDED return 0 before any
        // contribution is read.
        if (stack.getMaxStackSize() <= 1 || stack.is(FieldBookRules.LOOT_EXCLUDED)) return 0.0;
        // Tags add up independently, so an item in both the ammo and heavy-metal tags gets both
        // bonuses. The gems tag feeds HEIST_GEM_EYE.
        double value = tagged(player, stack, FieldBookRules.LOOT_MONEY, SpecialBookEffectKind.LOOT_MONEY)
                + tagged(player, stack, FieldBookRules.LOOT_AMMO, SpecialBookEffectKind.LOOT_AMMO)
                + tagged(player, stack, FieldBookRules.LOOT_CASING_METAL, SpecialBookEffectKind.LOOT_CASING_METAL)
                + tagged(player, stack, FieldBookRules.LOOT_HEAVY_METAL, SpecialBookEffectKind.LOOT_HEAVY_METAL)
                + tagged(player, stack, FieldBookRules.LOOT_PAPERWORK, SpecialBookEffectKind.LOOT_PAPERWORK)
                + tagged(player, stack, FieldBookRules.LOOT_PROVISIONS, SpecialBookEffectKind.LOOT_PROVISIONS)
                + tagged(player, stack, FieldBookRules.LOOT_MEDICAL, SpecialBookEffectKind.LOOT_MEDICAL)
                + tagged(player, stack, FieldBookRules.LOOT_GEMS, SpecialBookEffectKind.HEIST_GEM_EYE);
        // Money items therefore collect both LOOT_MONEY and HEIST_GOLD_RUSH.
        if (stack.is(FieldBookRules.LOOT_MONEY) || stack.is(FieldBookRules.LOOT_GOLD))
            value += SpecialBookEffects.contribution(player, SpecialBookEffectKind.HEIST_GOLD_RUSH);
        // Added to every eligible stack, even when no loot tag matches.
        value += SpecialBookEffects.contribution(player, SpecialBookEffectKind.LOOT_EVERYTHING);
        // The clamp is applied once to the whole sum, not to each term.
        return SpecialBookEffectChannel.LOOT_QUANTITY.clamp(value);
    }

    /** Delegates to FieldBookRules with a caller-supplied random sample. */
    public static int bonusCount(int baseCount, int mod, double bonusChance, double randomSample) {
        // The caller supplies randomSample, so the same inputs always give the same count.
        return FieldBookRules.bonusCount(baseCount, mod, bonusChance, randomSample);
    }

    public static double lockpickTimeReduction(ServerPlayer player) {
        // Both heist kinds are combined under the LOCKPICK_TIME channel; the other lockpick query
        // uses LOCKPICK_SAFETY with a single kind.
        return player == null ? 0.0 : SpecialBookEffects.combined(player, SpecialBookEffectChannel.LOCKPICK_TIME,
                SpecialBookEffectKind.HEIST_PATIENCE, SpecialBookEffectKind.HEIST_MASTER_HAND);
    }

    public static double lockpickBreakReduction(ServerPlayer player) {
        return player == null ? 0.0 : SpecialBookEffects.combined(player, SpecialBookEffectChannel.LOCKPICK_SAFETY,
                SpecialBookEffectKind.HEIST_STEADY_PICKS);
    }

    public static double vehicleSelfDamage(ServerPlayer driver, double incoming) {
        return FieldBookRuntime.vehicleSelfDamage(driver, incoming);
    }

    private static double tagged(ServerPlayer player, ItemStack stack, TagKey<Item> tag,
                                 SpecialBookEffectKind kind) {
        // A kind contributes only when the stack carries the matching tag.
        return stack.is(tag) ? SpecialBookEffects.contribution(player, kind) : 0.0;
    }
}
