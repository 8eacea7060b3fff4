/*
 * Decides whether a modification part may go into a weapon slot, which installed parts currently
 * act, and what their summed stats do to block damage, mob damage, stamina, fuel, regeneration and
 * wear. Part and dye item ids are recognized by a fixed namespace prefix and mapped back to
 * WeaponModKind and WeaponDye. Both checks and stat sums start from the profile that
 * WeaponModProfile.resolve gives for the weapon and from the WeaponModsData component on it.
 * active filters the stored parts against that profile, and every stat sum runs over the filtered
 * list. All methods are static and share no mutable state.
 */
package com.ixnovik.survival.weaponmod;

import de.ixvenia.dtccore.blockhp.BlockMaterial;
import de.ixvenia.dtccore.registry.ModDataComponents;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.DoubleSupplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Slot, conflict, stat and wear rules for the weapon modification system.
 *
 * <p><b>Trait-aware logic.</b> Installability follows traits ({@link #allowed}); no rule
 * hard-codes a weapon.
 *
 * <p><b>Stale parts are locked, not deleted.</b> A part whose slot exceeds the current
 * slot count — or whose trait set refuses it — does not act, but keeps its slot.
 * Installing into a slot past the end is refused.
 */
public final class WeaponModRules {

    // ── Identity ───────────────────────────────────────────────────────────

    private static final String MOD_ITEM_PREFIX = "b7_survival:";

    /** Why an install is refused. */
    public enum Refusal {
        /** No mod profile for this weapon kind. */
        NOT_MODDABLE,
        /** The item is not a weapon modification at all. */
        NOT_A_MOD,
        /** The part does not fit the trait sets of this weapon. */
        NOT_ALLOWED,
        /** A part already installed is mutually exclusive with the new one. */
        CONFLICT,
        /** Slot beyond the current slot count. */
        SLOT_LOCKED
    }

    /** Scale from the summed {@code REGEN} value to health per second. */
    public static final double HEALTH_SCALE = 0.2;

    /** Cap of the {@code WEAR} and {@code STAMINA} reductions. */
    public static final double MAX_REDUCTION = 0.9;

    /** Cap of the block bonus. */
    public static final double MAX_BLOCK_BONUS = 1.5;

    /** Damage against mobs never drops below this, however hard the malus stacks. */
    public static final double MIN_ENTITY_FACTOR = 0.1;

    /** Burning-shaft value against warmth waves. */
    public static final float BURNING_SHAFT_WARMTH = 11f;

    /** Burning-shaft value against cold waves. */
    public static final float BURNING_SHAFT_COLD = 12f;

    // ── Material classes for the STONE, METAL and WOOD stats ──────────────

    private static final Set<BlockMaterial> STONE_MATERIALS = Collections.unmodifiableSet(EnumSet.of(
        BlockMaterial.STONE, BlockMaterial.BRICK, BlockMaterial.MASONRY,
        BlockMaterial.CONCRETE, BlockMaterial.REINFORCED_CONCRETE));

    /**
     * The material sets are disjoint, so materialStat picks at most one of STONE, METAL or WOOD
     * for a hit block; EARTH is tested on its own.
     */
    private static final Set<BlockMaterial> METAL_MATERIALS = Collections.unmodifiableSet(EnumSet.of(
        BlockMaterial.METAL, BlockMaterial.STEEL, BlockMaterial.REINFORCED_METAL,
        BlockMaterial.MACHINE, BlockMaterial.DOOR_METAL, BlockMaterial.VAULT_DOOR, BlockMaterial.GARAGE_DOOR));

    /**
     * LOOT_CONTAINER counts as wood, so WOOD parts also raise damage to loot containers.
     */
    private static final Set<BlockMaterial> WOOD_MATERIALS = Collections.unmodifiableSet(EnumSet.of(
        BlockMaterial.WOOD, BlockMaterial.REINFORCED_WOOD, BlockMaterial.DOOR_WOOD, BlockMaterial.LOOT_CONTAINER));

    /** One installed part as the rules see it: its kind, quality tier and slot. */
    public record Part(WeaponModKind kind, int quality, int slot) {}

    private WeaponModRules() {}

    // ── Item identity ──────────────────────────────────────────────────────

    /** Item id of a mod kind. */
    public static String itemId(final WeaponModKind kind) {
        // Joins the prefix and the item path; kindOf reverses this by stripping the same prefix.
        return MOD_ITEM_PREFIX + kind.itemPath();
    }

    /** Item id of a dye colour. */
    public static String itemId(final WeaponDye dye) {
        return MOD_ITEM_PREFIX + dye.itemPath();
    }

    /**
     * The mod kind behind an item id, or null for ids outside this namespace.
     */
    public static WeaponModKind kindOf(final String itemId) {
        // Ids from other namespaces return null before any lookup; a prefixed id is resolved by
        // byItemPath alone.
        if (itemId == null || !itemId.startsWith(MOD_ITEM_PREFIX)) {
            return null;
        }
        return WeaponModKind.byItemPath(itemId.substring(MOD_ITEM_PREFIX.length()));
    }

    /** The dye colour behind an item id, or null for other ids. */
    public static WeaponDye dyeOf(final String itemId) {
        // This uses the same prefix test as kindOf, so kind and dye ids share one namespace and
        // are told apart only by their paths.
        if (itemId == null || !itemId.startsWith(MOD_ITEM_PREFIX)) {
            return null;
        }
        return WeaponDye.byItemPath(itemId.substring(MOD_ITEM_PREFIX.length()));
    }

    /** The mod kind of a stack, or null for non-mod items. */
    public static WeaponModKind kindOf(final ItemStack part) {
        // Empty stacks return null before the registry lookup.
        if (part == null || part.isEmpty()) {
            return null;
        }
        // The item's registry key, as namespace:path text, is matched against the prefix.
        return kindOf(BuiltInRegistries.ITEM.getKey(part.getItem()).toString());
    }

    /** The dye colour of a stack, or null for other items. */
    public static WeaponDye dyeOf(final ItemStack part) {
        if (part == null || part.isEmpty()) {
            return null;
        }
        return dyeOf(BuiltInRegistries.ITEM.getKey(part.getItem()).toString());
    }

    // ── Component access ───────────────────────────────────────────────────

    /** Quality of a mod stack — the stored {@link ModDataComponents#TOOL_TIER}, 1–6, default 1. */
    public static int quality(final ItemStack part) {
        // A missing component counts as quality 1; stored values outside 1–6 are clamped, so 0
        // becomes 1 and 7 becomes 6.
        final Integer tier = part.get(ModDataComponents.TOOL_TIER.get());
        return Objects.isNull(tier) ? 1 : Math.max(1, Math.min(6, tier));
    }

    /** The mod data of a weapon, or the empty record if it carries none. */
    public static WeaponModsData data(final ItemStack weapon) {
        // Falls back to the shared EMPTY record, so callers never receive null.
        final WeaponModsData data = weapon.get(WeaponModItems.WEAPON_MODS.get());
        return Objects.isNull(data) ? WeaponModsData.EMPTY : data;
    }

    // ── Slot, trait and conflict rules ─────────────────────────────────────

    /** A kind fits a weapon when some trait opens it and none of its blocked traits refuse it. */
    public static boolean allowed(final Set<WeaponTrait> traits, final WeaponModKind kind) {
        // First pass: at least one of the kind's installable traits must be on the weapon, so a
        // kind with no installable traits never fits.
        boolean fits = false;
        for (final WeaponTrait trait : kind.installable()) {
            if (traits.contains(trait)) {
                fits = true;
                break;
            }
        }
        if (!fits) {
            return false;
        }
        // Second pass: any blocked trait refuses, even after an installable trait matched. A kind
        // that lists NO_BLADES as blocked is refused on knuckle_wraps, whose profile carries
        // NO_BLADES.
        for (final WeaponTrait blocked : kind.blocked()) {
            if (traits.contains(blocked)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether {@code kind} may be installed on a weapon with {@code profile} at {@code slot}.
     * Null means allowed; otherwise the first rule that refuses. Parts in the same slot
     * are not counted as conflicts.
     */
    public static Refusal check(
            final WeaponModProfile profile, final List<Part> installed,
            final int slot, final WeaponModKind kind) {
        // The order of the checks decides which refusal is reported: a missing profile outranks a
        // missing kind, which outranks a locked slot, a trait mismatch and a conflict.
        if (Objects.isNull(profile)) {
            return Refusal.NOT_MODDABLE;
        }
        if (Objects.isNull(kind)) {
            return Refusal.NOT_A_MOD;
        }
        // Slots outside the current slot count are locked.
        if (slot < 0 || slot >= profile.slots()) {
            // With three slots, both slot 3 and slot -1 are refused here.
            return Refusal.SLOT_LOCKED;
        }
        // Runs before the conflict loop, so a kind that does not fit is reported as NOT_ALLOWED
        // even if it also conflicts.
        if (!allowed(profile.traits(), kind)) {
            return Refusal.NOT_ALLOWED;
        }
        for (final Part part : installed) {
            // A part in the target slot is skipped because the new part takes that slot. The list
            // is checked as given, so if a caller passes parts() instead of active(), locked parts
            // can still cause a conflict.
            if (part.slot() != slot && part.kind().conflictsWith(kind)) {
                return Refusal.CONFLICT;
            }
        }
        // Null means the install is allowed.
        return null;
    }

    /**
     * The parts that currently act: in-range slot and still allowed. Stale parts stay in
     * the component, but contribute nothing until the profile allows them again.
     */
    public static List<Part> active(final WeaponModProfile profile, final WeaponModsData mods) {
        // A null profile yields an empty but mutable list.
        final List<Part> active = new ArrayList<>();
        if (Objects.isNull(profile)) {
            return active;
        }
        for (final WeaponModsData.Installed installed : mods.mods()) {
            final WeaponModKind kind = kindOf(installed.item());
            // Unknown ids, slots at or past the current slot count, and kinds the traits no longer
            // allow are skipped but stay stored. Example: an IRON weapon dropping from tier 4 (3
            // slots) to tier 3 (2 slots) silences the part in slot 2 until the tier returns.
            if (Objects.nonNull(kind)
                    && installed.slot() < profile.slots()
                    && allowed(profile.traits(), kind)) {
                active.add(new Part(kind, installed.quality(), installed.slot()));
            }
        }
        return active;
    }

    /** All known parts, regardless of slot count and traits. */
    public static List<Part> parts(final WeaponModsData mods) {
        // Decodes parts the same way as active, without the slot and trait filters; only ids that
        // name no mod kind are dropped.
        final List<Part> parts = new ArrayList<>();
        for (final WeaponModsData.Installed installed : mods.mods()) {
            final WeaponModKind kind = kindOf(installed.item());
            if (Objects.nonNull(kind)) {
                parts.add(new Part(kind, installed.quality(), installed.slot()));
            }
        }
        return parts;
    }

    // ── Stat accumulation ──────────────────────────────────────────────────

    /** Sum of one stat over all active parts. */
    public static double sum(final List<Part> active, final WeaponModKind.Stat stat) {
        double sum = 0;
        for (final Part part : active) {
            // Each part adds its kind's value for its own quality; nothing is clamped here, and
            // callers cap the total.
            sum += part.kind().value(stat, part.quality());
        }
        return sum;
    }

    public static List<Part> active(final ItemStack weapon) {
        // A weapon without the mods component skips profile resolution and gets an immutable empty
        // list.
        if (weapon == null || weapon.isEmpty() || !weapon.has(WeaponModItems.WEAPON_MODS.get())) {
            return List.of();
        }
        // A weapon with mod data but no profile, for example one whose reference is not in the
        // table, has no active parts.
        final WeaponModProfile profile = WeaponModProfile.resolve(weapon).orElse(null);
        return Objects.isNull(profile) ? List.of() : active(profile, data(weapon));
    }

    public static double sum(final ItemStack weapon, final WeaponModKind.Stat stat) {
        return sum(active(weapon), stat);
    }

    /** {@code BLOCK} plus the material class matching the hit block, capped at {@link #MAX_BLOCK_BONUS}. */
    public static double blockBonus(final List<Part> active, final BlockMaterial material) {
        // Example: BLOCK 0.5 plus METAL 1.2 on a metal block gives 1.7, which is capped to 1.5; a
        // negative total is raised to 0.
        double bonus = sum(active, WeaponModKind.Stat.BLOCK);
        final WeaponModKind.Stat materialStat = materialStat(material);
        if (Objects.nonNull(materialStat)) {
            bonus += sum(active, materialStat);
        }
        return Math.max(0.0, Math.min(MAX_BLOCK_BONUS, bonus));
    }

    public static double blockBonus(final ItemStack weapon, final BlockMaterial material) {
        return blockBonus(active(weapon), material);
    }

    /** Material class for a hit block, else null. */
    public static WeaponModKind.Stat materialStat(final BlockMaterial material) {
        // A null material has no class, so only BLOCK counts toward the bonus.
        if (Objects.isNull(material)) {
            return null;
        }
        // EARTH is its own class and is checked by identity rather than through a set.
        if (material == BlockMaterial.EARTH) {
            return WeaponModKind.Stat.EARTH;
        }
        if (STONE_MATERIALS.contains(material)) {
            return WeaponModKind.Stat.STONE;
        }
        if (METAL_MATERIALS.contains(material)) {
            return WeaponModKind.Stat.METAL;
        }
        return WOOD_MATERIALS.contains(material) ? WeaponModKind.Stat.WOOD : null;
    }

    /**
     * Entity-hit factor: 1 minus {@code ENTITY_MALUS}, plus {@code ANIMAL} against animals;
     * floored at {@link #MIN_ENTITY_FACTOR}.
     */
    public static double entityFactor(final List<Part> active, final boolean animal) {
        // Example: an ENTITY_MALUS total of 0.4 and an ANIMAL total of 0.2 give 0.8 against
        // animals and 0.6 against other mobs; a malus of 1.5 is floored to 0.1.
        double factor = 1.0 - sum(active, WeaponModKind.Stat.ENTITY_MALUS);
        if (animal) {
            factor += sum(active, WeaponModKind.Stat.ANIMAL);
        }
        return Math.max(MIN_ENTITY_FACTOR, factor);
    }

    /** {@code WEAR} reduction, capped at {@link #MAX_REDUCTION}. */
    public static double wearReduction(final List<Part> active) {
        // The lower clamp keeps the reduction from ever going negative, and the cap keeps it at or
        // below 0.9.
        return Math.max(0.0, Math.min(MAX_REDUCTION, sum(active, WeaponModKind.Stat.WEAR)));
    }

    /** Stamina factor from {@code STAMINA}, reduced by at most {@link #MAX_REDUCTION}. */
    public static float staminaFactor(final ItemStack weapon) {
        // Narrows the factor to float for the ItemStack overload's callers.
        return (float) staminaFactor(active(weapon));
    }

    public static double staminaFactor(final List<Part> active) {
        // Example: a STAMINA total of 1.2 is capped at 0.9 and leaves a factor of 0.1; a total of
        // 0.25 gives 0.75.
        final double reduction = Math.max(0.0, Math.min(MAX_REDUCTION, sum(active, WeaponModKind.Stat.STAMINA)));
        return 1.0 - reduction;
    }

    /** Fuel tank capacity: {@code FUEL} adds fraction, {@code round(base × (1 + sum))}. */
    public static int tankCapacity(final int base, final List<Part> active) {
        // A negative FUEL total counts as 0, so the tank never shrinks below base; base 100 with a
        // total of 0.25 gives round(125.0) = 125.
        return (int) Math.round(base * (1.0 + Math.max(0.0, sum(active, WeaponModKind.Stat.FUEL))));
    }

    public static int tankCapacity(final int base, final ItemStack weapon) {
        return tankCapacity(base, active(weapon));
    }

    /**
     * Block-damage factor: {@code 1 + blockBonus}.
     */
    public static double blockFactor(final ItemStack weapon, final BlockMaterial material) {
        // The result lies between 1.0 and 2.5 because blockBonus is clamped to 0–1.5.
        return 1.0 + blockBonus(weapon, material);
    }

    /** Whether the active parts carry any {@code FIRE} value. */
    public static boolean warms(final ItemStack weapon) {
        // Only a positive FIRE total counts; zero or negative totals do not warm.
        return sum(weapon, WeaponModKind.Stat.FIRE) > 0;
    }

    // ── Install / removal stacks ───────────────────────────────────────────

    /** The part stack that comes out of a slot again, stamped with its quality. */
    public static ItemStack partStack(final WeaponModsData.Installed installed) {
        // Needs both a registered item and a known mod kind; anything else yields an empty stack,
        // so removing an unknown part returns nothing.
        final Item item = item(installed.item());
        if (Objects.isNull(item) || Objects.isNull(kindOf(installed.item()))) {
            return ItemStack.EMPTY;
        }
        final ItemStack part = new ItemStack(item);
        // Stamps the stored quality back on the stack so quality(part) reads the same value after
        // removal and reinstall.
        part.set(ModDataComponents.TOOL_TIER.get(), installed.quality());
        return part;
    }

    /** A single dye stack by item id, or empty. */
    public static ItemStack dyeStack(final String itemId) {
        final Item item = item(itemId);
        // Returns a stack only when the id resolves to a registered item and also names a dye.
        return Objects.isNull(item) || Objects.isNull(dyeOf(itemId)) ? ItemStack.EMPTY : new ItemStack(item);
    }

    /**
     * Resolves an item id to its registered item, or null when the id is empty, invalid
     * or unknown.
     */
    private static Item item(final String itemId) {
        // tryParse returns null for malformed ids instead of throwing, and an unregistered id
        // turns into null through getOptional.
        final Identifier location = (Objects.isNull(itemId) || itemId.isEmpty())
            ? null : Identifier.tryParse(itemId);
        return Objects.isNull(location) ? null : BuiltInRegistries.ITEM.getOptional(location).orElse(null);
    }

    // ── Passive regeneration ───────────────────────────────────────────────

    /**
     * Health regenerated per second by {@code REGEN} parts.
     */
    public static double regenPerSecond(final List<Part> active) {
        // Example: a REGEN total of 2.5 gives 0.5 health per second; a negative total gives 0.
        return Math.max(0.0, sum(active, WeaponModKind.Stat.REGEN)) * HEALTH_SCALE;
    }

    // ── Wear ───────────────────────────────────────────────────────────────

    /** Whether {@code sample} falls below {@code chance}, clamped to 0–1. */
    public static boolean roll(final double chance, final float sample) {
        // A chance of 1.5 acts as 1.0 and one of -0.2 acts as 0, which only a negative sample can
        // beat, because the test is strictly below.
        return sample < Math.max(0.0, Math.min(1.0, chance));
    }

    /**
     * Applied wear from {@code amount} possible strikes: each strike applies when its roll
     * reaches the reduction, capped at {@link #MAX_REDUCTION}.
     */
    public static int reducedWear(
            final int amount, final double wearReduction, final DoubleSupplier roll) {
        // Non-positive amounts and a zero or negative reduction return amount unchanged without
        // drawing any rolls.
        if (amount <= 0 || wearReduction <= 0.0) {
            return amount;
        }
        // The cap keeps some strikes applying: with rolls spread evenly over 0–1, at least a tenth
        // of them apply on average.
        final double chance = Math.min(MAX_REDUCTION, wearReduction);
        int applied = 0;
        for (int strike = 0; strike < amount; strike++) {
            // A strike applies when its roll is at or above the chance: with chance 0.3, a roll of
            // 0.3 applies and 0.29 is spared; one roll is drawn per strike.
            if (roll.getAsDouble() >= chance) {
                applied++;
            }
        }
        return applied;
    }

    /**
     * Wear of {@code amount} strikes on a weapon, reduced by its active {@code WEAR} parts.
     */
    public static int wear(
            final ItemStack weapon, final int amount, final DoubleSupplier roll) {
        // Zero or negative amounts and a missing or empty weapon return amount unchanged.
        if (amount <= 0 || weapon == null || weapon.isEmpty()) {
            return amount;
        }
        final double reduction = wearReduction(active(weapon));
        // Without an active WEAR reduction the supplier is never called, so rolls are drawn only
        // when a reduction exists.
        return reduction <= 0.0 ? amount : reducedWear(amount, reduction, roll);
    }
}
