/*
 * Chooses the heavy (power) attack profile for a held item and adjusts its timing, stamina cost
 * and damage using per-item melee references. resolve works through a fixed priority list. It
 * first handles the empty hand, broken or excluded items and protected secondary uses, then an
 * active weapon definition's class, and only for items with no profile does it use item tags. The
 * timingProfile, staminaCost and scaledDamage overloads each look up the stack's MeleeReference
 * and delegate to a reference-based version. That version falls back to the profile's own values
 * when no reference exists. Profiles are immutable constants, so adjusted timing always yields a
 * new HeavyAttackProfile instance.
 */
package com.ixnovik.survival.combat;

import com.ixnovik.survival.weapon.WeaponClass;
import com.ixnovik.survival.weapon.WeaponProfileResolver;
import com.ixnovik.survival.weapon.WeaponResolution;
import com.ixnovik.survival.weaponmod.ToolBreakage;
import com.ixnovik.survival.weaponmod.WeaponModRules;

import de.ixvenia.dtccore.blockhp.MeleeReference;
import de.ixvenia.dtccore.blockhp.MeleeReferences;
import de.ixvenia.dtccore.combat.MeleeCadenceService;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TridentItem;

import org.jspecify.annotations.Nullable;

public final class HeavyAttackRules {

    /**
     * Matched by exact registry id in hasProtectedSecondaryUse, so this item never gets a heavy
     * attack regardless of tags.
     */
    private static final Identifier NATIVE_ELECTRICAL_WRENCH =
            Identifier.parse("b7_furniture:wrench");
    /**
     * Matched by exact registry id in resolve, which rejects it before any weapon lookup.
     */
    private static final Identifier NATIVE_CHAINSAW = Identifier.parse("b7_gear:chainsaw");
    /**
     * These tags are read in resolve's fallback for items with no weapon profile; DTC_SPEARS is
     * also what marks an item as a heavy spear.
     */
    private static final TagKey<Item> DTC_BRAWLING = dtcFamily("brawlings");
    private static final TagKey<Item> DTC_BLADES = dtcFamily("blades");
    private static final TagKey<Item> DTC_SPEARS = dtcFamily("spears");
    private static final TagKey<Item> DTC_SWORDS = dtcFamily("swords");
    private static final TagKey<Item> DTC_AXES = dtcFamily("axes");
    private static final TagKey<Item> DTC_PICKAXES = dtcFamily("pickaxes");
    private static final TagKey<Item> DTC_SHOVELS = dtcFamily("shovels");
    private static final TagKey<Item> DTC_HOES = dtcFamily("hoes");
    private static final TagKey<Item> DTC_DAMAGE_BLADES = dtcBlockDamageTool("blades");
    private static final TagKey<Item> DTC_BLUNT_WEAPONS = dtcBlockDamageTool("blunt_weapons");
    private static final TagKey<Item> DTC_DAMAGE_AXES = dtcBlockDamageTool("axes");
    private static final TagKey<Item> DTC_SLEDGEHAMMERS = dtcBlockDamageTool("sledgehammers");
    private static final TagKey<Item> DTC_NORMAL_HAMMERS = dtcBlockDamageTool("normal_hammers");
    private static final TagKey<Item> DTC_DAMAGE_PICKAXES = dtcBlockDamageTool("pickaxes");
    private static final TagKey<Item> DTC_DAMAGE_SHOVELS = dtcBlockDamageTool("shovels");
    private static final TagKey<Item> DTC_CROWBARS = dtcBlockDamageTool("crowbars");
    private static final TagKey<Item> DTC_UTILITY_TOOLS = dtcBlockDamageTool("utility_tools");
    private static final TagKey<Item> DTC_WRENCHES = dtcBlockDamageTool("wrenches");
    private static final TagKey<Item> DTC_SAWS = dtcBlockDamageTool("saws");

    /**
     * Argument order, as rebuilt in timingProfile, is: style, entity damage multiplier, block
     * progress multiplier, stamina cost, windup ticks, cooldown ticks, stamina regen delay ticks.
     * The fist deals 1.55x entity damage, costs 14 stamina, winds up for 6 ticks and cools down
     * for 16.
     */
    public static final HeavyAttackProfile FIST = new HeavyAttackProfile(
            HeavyAttackProfile.Style.FIST, 1.55F, 2.25F, 14.0F, 6, 16, 44
    );
    public static final HeavyAttackProfile BLADE = new HeavyAttackProfile(
            HeavyAttackProfile.Style.BLADE, 1.75F, 5.0F, 17.0F, 7, 18, 50
    );
    public static final HeavyAttackProfile BALANCED = new HeavyAttackProfile(
            HeavyAttackProfile.Style.BALANCED, 1.9F, 7.0F, 19.0F, 9, 20, 56
    );
    public static final HeavyAttackProfile CHOPPING = new HeavyAttackProfile(
            HeavyAttackProfile.Style.CHOPPING, 1.9F, 9.0F, 20.0F, 10, 22, 58
    );
    public static final HeavyAttackProfile IMPACT = new HeavyAttackProfile(
            HeavyAttackProfile.Style.IMPACT, 2.1F, 8.0F, 22.0F, 14, 28, 64
    );
    public static final HeavyAttackProfile TOOL = new HeavyAttackProfile(
            HeavyAttackProfile.Style.TOOL, 1.65F, 9.0F, 18.0F, 11, 24, 56
    );

    /**
     * A weapon class without an entry here makes profileFor return empty, so an ACTIVE weapon of
     * that class gets no heavy attack and never reaches the tag fallback.
     */
    private static final Map<WeaponClass, HeavyAttackProfile> PROFILE_CLASSES;

    static {
        EnumMap<WeaponClass, HeavyAttackProfile> classes = new EnumMap<>(WeaponClass.class);
        classes.put(WeaponClass.FIST, FIST);
        classes.put(WeaponClass.SWORD, BLADE);
        classes.put(WeaponClass.SPEAR, BLADE);
        classes.put(WeaponClass.SKINNING_KNIFE, BLADE);
        classes.put(WeaponClass.CLEAVER, CHOPPING);
        classes.put(WeaponClass.AXE, CHOPPING);
        classes.put(WeaponClass.CLUB, BALANCED);
        classes.put(WeaponClass.HACKSAW, TOOL);
        classes.put(WeaponClass.MACE, IMPACT);
        classes.put(WeaponClass.HAMMER, IMPACT);
        // Map.copyOf gives an unmodifiable snapshot, so the mapping cannot change after class
        // initialization.
        PROFILE_CLASSES = Map.copyOf(classes);
    }

    private HeavyAttackRules() {
    }

    /**
     * Returns FIST for an empty hand and empty when the item has no heavy attack. The broken,
     * chainsaw and protected-use checks run before the weapon definition is consulted, so an
     * active sword that is also edible still gets nothing. Only NO_PROFILE reaches the tag
     * fallback; any other non-ACTIVE status means no heavy attack.
     */
    public static Optional<HeavyAttackProfile> resolve(ItemStack stack) {
        if (stack.isEmpty()) return Optional.of(FIST);
        if (ToolBreakage.broken(stack)) return Optional.empty();
        if (NATIVE_CHAINSAW.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()))) return Optional.empty();
        WeaponResolution resolution = WeaponProfileResolver.resolve(stack);
        // Heavy spears pass true so their piercing or kinetic components do not count as a
        // protected use, while any other item carrying them is rejected.
        if (hasProtectedSecondaryUse(stack, isHeavySpear(stack, resolution))) return Optional.empty();
        if (resolution.status() == WeaponResolution.Status.ACTIVE) {
            return resolution.definition().flatMap(definition -> profileFor(definition.weaponClass()));
        }
        if (resolution.status() != WeaponResolution.Status.NO_PROFILE) return Optional.empty();
        // The first matching tag wins. An item tagged both as a sledgehammer and as an axe
        // resolves to IMPACT, not CHOPPING, so reordering these checks changes results.
        if (stack.is(DTC_BRAWLING)) return Optional.of(FIST);
        if (stack.is(DTC_SLEDGEHAMMERS) || stack.is(DTC_NORMAL_HAMMERS)) return Optional.of(IMPACT);
        if (stack.is(DTC_CROWBARS) || stack.is(DTC_WRENCHES) || stack.is(DTC_SAWS)) return Optional.of(TOOL);
        if (stack.is(DTC_BLUNT_WEAPONS)) return Optional.of(BALANCED);
        if (stack.is(DTC_BLADES) || stack.is(DTC_SPEARS) || stack.is(DTC_SWORDS)
                || stack.is(DTC_DAMAGE_BLADES) || stack.is(ItemTags.SWORDS)) return Optional.of(BLADE);
        if (stack.is(DTC_AXES) || stack.is(DTC_DAMAGE_AXES)
                || stack.is(ItemTags.AXES)) return Optional.of(CHOPPING);
        return stack.is(DTC_PICKAXES) || stack.is(DTC_SHOVELS) || stack.is(DTC_HOES)
                || stack.is(DTC_DAMAGE_PICKAXES) || stack.is(DTC_DAMAGE_SHOVELS)
                || stack.is(DTC_UTILITY_TOOLS)
                || stack.is(ItemTags.PICKAXES)
                || stack.is(ItemTags.SHOVELS) || stack.is(ItemTags.HOES)
                ? Optional.of(TOOL)
                : Optional.empty();
    }

    /**
     * Builds an item tag key b7_core:tier_tools/families/<name>; used only to initialize the
     * static tag fields.
     */
    private static TagKey<Item> dtcFamily(String name) {
        return TagKey.create(
                Registries.ITEM, Identifier.fromNamespaceAndPath("b7_core", "tier_tools/families/" + name)
        );
    }

    /**
     * Builds an item tag key b7_core:block_damage_tools/<name>.
     */
    private static TagKey<Item> dtcBlockDamageTool(String name) {
        return TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("b7_core", "block_damage_tools/" + name));
    }

    /**
     * Empty for any weapon class with no entry in PROFILE_CLASSES.
     */
    public static Optional<HeavyAttackProfile> profileFor(WeaponClass weaponClass) {
        return Optional.ofNullable(PROFILE_CLASSES.get(weaponClass));
    }

    /**
     * Uses a cadence factor of 1.0. The player overload below takes the factor from
     * MeleeCadenceService instead, which must return a value in [1.0, 1.25] or the call throws.
     */
    public static HeavyAttackProfile timingProfile(HeavyAttackProfile profile, ItemStack stack) {
        return timingProfile(profile, MeleeReferences.forStack(stack).orElse(null));
    }

    public static HeavyAttackProfile timingProfile(
            HeavyAttackProfile profile, ItemStack stack, ServerPlayer player
    ) {
        return timingProfile(
                profile, MeleeReferences.forStack(stack).orElse(null),
                MeleeCadenceService.multiplier(stack, player)
        );
    }

    public static HeavyAttackProfile timingProfile(
            HeavyAttackProfile profile, @Nullable MeleeReference reference
    ) {
        return timingProfile(profile, reference, 1.0);
    }

    /**
     * Replaces the cooldown with the reference's power-attack period in ticks, never shorter than
     * windup + 1, and raises the regen delay to at least that cooldown. Example: IMPACT (windup
     * 14, cooldown 28, regen 64) at 30 power attacks per minute with factor 1.0 gives a period of
     * ceil(1200 / 30) = 40, a cooldown of max(15, 40) = 40 and a regen delay of max(64, 40) = 64.
     * Factor 1.25 gives ceil(1200 / 37.5) = 32. Returns the same instance when there is no
     * reference or nothing changes.
     */
    static HeavyAttackProfile timingProfile(
            HeavyAttackProfile profile, @Nullable MeleeReference reference, double cadenceFactor
    ) {
        // Rejects NaN, infinite and out-of-range factors before anything else, even when the
        // reference is null.
        if (!Double.isFinite(cadenceFactor) || cadenceFactor < 1.0 || cadenceFactor > 1.25) {
            throw new IllegalArgumentException("Invalid cadence factor");
        }
        if (reference == null || reference.powerAttacksPerMinute() == 0) return profile;
        // Ticks per power attack (1200 ticks per minute), sped up by the cadence factor
        double period = Math.ceil(1200.0 / (reference.powerAttacksPerMinute() * cadenceFactor));
        // A period more than 60 ticks past the windup is refused. With BLADE's windup of 7, 15
        // attacks per minute gives 80 ticks, which exceeds 67 and throws.
        if (!Double.isFinite(period) || period > profile.windupTicks() + 60) {
            throw new IllegalArgumentException("power cadence exceeds feedback range");
        }
        // The max keeps the cooldown strictly after the windup. A rate of 1200 per minute gives a
        // period of 1 but still gets windup + 1 ticks.
        int cooldown = Math.max(profile.windupTicks() + 1, (int) period);
        // Avoids allocating a new profile when the computed cooldown already matches.
        if (cooldown == profile.cooldownTicks()) return profile;
        return new HeavyAttackProfile(
                profile.style(), profile.entityDamageMultiplier(), profile.blockProgressMultiplier(),
                profile.staminaCost(), profile.windupTicks(), cooldown,
                Math.max(profile.staminaRegenDelayTicks(), cooldown)
        );
    }

    /**
     * Ignores any melee reference and weapon mods; free always costs 0.
     */
    public static float staminaCost(HeavyAttackProfile profile, boolean free) {
        return free ? 0.0F : profile.staminaCost();
    }

    /**
     * Multiplies the reference-based cost by WeaponModRules.staminaFactor for the stack; a free
     * attack contributes 0 to that product.
     */
    public static float staminaCost(HeavyAttackProfile profile, ItemStack stack, boolean free) {
        return staminaCost(profile, MeleeReferences.forStack(stack).orElse(null), free)
                * WeaponModRules.staminaFactor(stack);
    }

    public static float staminaCost(
            HeavyAttackProfile profile, @Nullable MeleeReference reference, boolean free
    ) {
        if (free) return 0.0F;
        // A reference's power stamina replaces the profile cost entirely rather than scaling it.
        return reference != null ? (float) reference.powerStamina() : profile.staminaCost();
    }

    /**
     * Falls back to the profile's own scaledDamage when the stack has no melee reference.
     */
    public static float scaledDamage(HeavyAttackProfile profile, ItemStack stack, float baseDamage) {
        return scaledDamage(profile, MeleeReferences.forStack(stack).orElse(null), baseDamage);
    }

    public static float scaledDamage(
            HeavyAttackProfile profile, @Nullable MeleeReference reference, float baseDamage
    ) {
        return reference == null
                ? profile.scaledDamage(baseDamage)
                : scaled(baseDamage, reference.powerEntityMultiplier());
    }

    /**
     * Non-positive, NaN and infinite damage pass through unchanged; otherwise the product is
     * capped at 2048. For example, 10 base damage with multiplier 1.9 gives 19, while 1500 with
     * 2.0 gives 2048 instead of 3000.
     */
    static float scaled(float baseDamage, double entityMultiplier) {
        return baseDamage > 0.0F && Float.isFinite(baseDamage) ? (float) Math.min(
                2048.0, baseDamage * entityMultiplier
        ) : baseDamage;
    }

    /**
     * True only for heavy spears that still resolve to a heavy attack and have no protected use
     * other than piercing or kinetic components. The heavy-spear flag is passed so that those
     * components alone do not block it.
     */
    public static boolean overridesNativeAirUse(ItemStack stack) {
        if (stack.isEmpty()) return false;
        WeaponResolution resolution = WeaponProfileResolver.resolve(stack);
        return isHeavySpear(stack, resolution) && !hasProtectedSecondaryUse(stack, true)
                && resolve(stack).isPresent();
    }

    /**
     * Treats piercing and kinetic weapon components as protected too, so this answers for an item
     * regardless of whether it is a spear.
     */
    public static boolean hasProtectedSecondaryUse(ItemStack stack) {
        return hasProtectedSecondaryUse(stack, false);
    }

    /**
     * Any one of these makes resolve return empty. Piercing and kinetic components only count when
     * piercingSpear is false.
     */
    private static boolean hasProtectedSecondaryUse(ItemStack stack, boolean piercingSpear) {
        return NATIVE_ELECTRICAL_WRENCH.equals(BuiltInRegistries.ITEM.getKey(stack.getItem()))
                || stack.getItem() instanceof BlockItem
                || stack.getItem() instanceof BucketItem || stack.getItem() instanceof TridentItem
                || stack.has(DataComponents.FOOD) || stack.has(DataComponents.CONSUMABLE)
                || stack.has(DataComponents.BLOCKS_ATTACKS)
                || stack.has(DataComponents.CHARGED_PROJECTILES)
                || (!piercingSpear && (stack.has(DataComponents.PIERCING_WEAPON) || stack.has(DataComponents.KINETIC_WEAPON)));
    }

    /**
     * A spear counts as heavy by tag alone, or when its active weapon definition has class SPEAR.
     * A spear with an inactive or missing definition and no tag does not count.
     */
    private static boolean isHeavySpear(ItemStack stack, WeaponResolution resolution) {
        if (stack.is(DTC_SPEARS)) return true;
        return resolution.status() == WeaponResolution.Status.ACTIVE
                && resolution.definition().map(
                        definition -> definition.weaponClass() == WeaponClass.SPEAR
                ).orElse(false);
    }
}
