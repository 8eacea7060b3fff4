/*
 * Builds the modification profile of an item stack: the traits a weapon offers to parts and how
 * many slots it has. resolve first checks for a motor weapon, which always gets the shared MOTOR
 * entry, then looks up the stack's melee reference id in the REFERENCES table; an unknown
 * reference yields an empty result. The slot count comes from the entry's Curve, indexed by the
 * life-tier that tier(stack) reads from the tool system, the tool-tier component or the
 * equipment-quality component. The compact constructor copies the traits into an unmodifiable set
 * and clamps the tier to 1–6, so every profile holds a valid curve index.
 */
package com.ixnovik.survival.weaponmod;

import com.ixnovik.survival.motor.MotorFuel;
import com.ixnovik.survival.motor.MotorTools;

import de.ixvenia.dtccore.blockhp.MeleeReference;
import de.ixvenia.dtccore.blockhp.MeleeReferences;
import de.ixvenia.dtccore.registry.ModDataComponents;
import de.ixvenia.dtccore.tier.TieredToolSystem;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.world.item.ItemStack;

/**
 * Per-item mod profile: slot count and accepted part traits.
 *
 * <p>Profiles are authored per accepted DTCcore melee reference plus one profile for
 * motor weapons (shared across all motors). The slot count scales with the life-tier
 * (tool tier / equipment quality, 1–6) through a per-reference {@link Curve}; the trait
 * set is what every modification checks against.
 */
public record WeaponModProfile(
    String referenceId,
    Set<WeaponTrait> traits,
    Curve curve,
    int tier
) {

    /**
     * Used when a stack has no resolved tool tier and neither a tool-tier nor a quality component;
     * on the STEEL curve, tier 3 gives 3 slots.
     */
    public static final int DEFAULT_TIER = 3;

    public WeaponModProfile {
        // EnumSet.copyOf throws on an empty collection that is not itself an EnumSet, so an empty
        // input is replaced by noneOf; the copy also detaches the profile from the caller's set.
        traits = Collections.unmodifiableSet(
            traits.isEmpty() ? EnumSet.noneOf(WeaponTrait.class) : EnumSet.copyOf(traits));
        // Clamps out-of-range tiers, so a tier of 9 becomes 6 and 0 becomes 1.
        tier = Math.max(1, Math.min(6, tier));
    }

    /** Slots of this profile at its life-tier. */
    public int slots() {
        // Example: an IRON profile at tier 4 reads slots[3] and gets 3.
        return curve.slots(tier);
    }

    public boolean has(final WeaponTrait trait) {
        return traits.contains(trait);
    }

    // ── Resolution ─────────────────────────────────────────────────────────

    /**
     * The mod profile of this stack, or empty if the stack is not moddable.
     */
    public static Optional<WeaponModProfile> resolve(final ItemStack stack) {
        // Null and empty stacks are never moddable.
        if (stack == null || stack.isEmpty()) {
            return Optional.empty();
        }
        // One shared profile for all motor weapons.
        final MotorTools.Kind motorKind = MotorFuel.kind(stack);
        // The motor check runs before the reference lookup, so a motor weapon never uses a melee
        // reference entry; the id comes from the kind name in lower case, so a kind X gives
        // motor_x.
        if (motorKind != null) {
            return Optional.of(motor("motor_" + motorKind.name().toLowerCase(Locale.ROOT), tier(stack)));
        }
        // A stack without a melee reference leaves reference null, and a reference id missing from
        // REFERENCES leaves entry null; both make the stack unmoddable.
        final MeleeReference reference = MeleeReferences.forStack(stack).orElse(null);
        final Entry entry = Objects.isNull(reference) ? null : REFERENCES.get(reference.id());
        if (Objects.isNull(entry)) {
            return Optional.empty();
        }
        return Optional.of(new WeaponModProfile(reference.id(), entry.traits(), entry.curve(), tier(stack)));
    }

    // ── Profiles ───────────────────────────────────────────────────────────

    /** The profile of one motor weapon at {@code tier}, with the shared motor traits. */
    static WeaponModProfile motor(final String referenceId, final int tier) {
        // Every motor id shares one trait set and the MOTOR curve, which gives 4 slots at every
        // tier.
        return new WeaponModProfile(referenceId, MOTOR.traits(), MOTOR.curve(), tier);
    }

    /** The profile of one accepted melee reference at {@code tier}, empty if unknown. */
    static Optional<WeaponModProfile> forReference(
        final String referenceId, final int tier) {
        // Unlike resolve, this takes the id and tier directly and reads no stack.
        final Entry entry = REFERENCES.get(referenceId);
        return Objects.isNull(entry)
            ? Optional.empty() : Optional.of(new WeaponModProfile(referenceId, entry.traits(), entry.curve(), tier));
    }

    /** All ids with a reference profile. */
    static Set<String> referenceIds() {
        // The key set of a map built by Map.ofEntries, which is immutable, so callers cannot
        // change it.
        return REFERENCES.keySet();
    }

    /** Life-tier of a stack: tool tier, else equipment quality, clamped to 1–6. */
    public static int tier(final ItemStack stack) {
        // A tier resolved by the tool system wins; its number is not clamped here, but the profile
        // constructor clamps it.
        final TieredToolSystem.ResolvedTool tool = TieredToolSystem.resolve(stack).orElse(null);
        if (Objects.nonNull(tool) && Objects.nonNull(tool.tier())) {
            return tool.tier().number();
        }
        // Next comes the raw tool-tier component from the core registry.
        final Integer toolTier = stack.get(ModDataComponents.TOOL_TIER.get());
        if (Objects.nonNull(toolTier)) {
            return Math.max(1, Math.min(6, toolTier));
        }
        // The last source is the equipment-quality component, which comes from this mod's own
        // ModDataComponents class, not the imported core one.
        final Integer quality = stack.get(com.ixnovik.survival.registry.ModDataComponents.EQUIPMENT_QUALITY.get());
        return Objects.nonNull(quality) ? Math.max(1, Math.min(6, quality)) : DEFAULT_TIER;
    }

    // ── Slot curve by base material ────────────────────────────────────────

    /**
     * How many slots a reference has per tier 1–6.
     */
    public enum Curve {

        /**
         * Each constant lists the slots for tiers 1 to 6 in order; PRIMITIVE gives 1 slot up to
         * tier 3 and 3 slots at tier 6.
         */
        PRIMITIVE(1, 1, 1, 2, 2, 3),
        IRON(2, 2, 2, 3, 3, 4),
        STEEL(3, 3, 3, 4, 4, 4),
        BATON(2, 2, 3, 3, 4, 4),
        HAMMER(1, 1, 2, 2, 3, 4),
        MOTOR(4, 4, 4, 4, 4, 4);

        /**
         * Indexed by tier minus one, so every constant must pass exactly six values.
         */
        private final int[] slots;

        Curve(final int... slots) {
            this.slots = slots;
        }

        /** Slots at {@code tier}, clamped to 1–6. */
        public int slots(final int tier) {
            // The clamp keeps any tier inside the array: tier 0 reads index 0 and tier 8 reads
            // index 5.
            return slots[Math.max(1, Math.min(6, tier)) - 1];
        }
    }

    /**
     * One reference's authored profile. Every reference carries {@code MELEE} +
     * {@code WEIGHTED} on top of its own traits.
     */
    private static Map.Entry<String, Entry> entry(
        final String referenceId, final Curve curve, final WeaponTrait... extra) {
        // The set is seeded with MELEE and WEIGHTED, so every reference accepts parts opened by
        // those traits; duplicates in extra collapse into the set.
        final Set<WeaponTrait> traits = EnumSet.of(WeaponTrait.MELEE, WeaponTrait.WEIGHTED);
        Collections.addAll(traits, extra);
        return Map.entry(referenceId, new Entry(curve, Collections.unmodifiableSet(traits)));
    }

    /**
     * Holds the authored curve and the unmodifiable trait set; the tier is supplied per stack when
     * a profile is built.
     */
    private record Entry(Curve curve, Set<WeaponTrait> traits) {}

    /** Slot curve and traits per reference. */
    private static final Map<String, Entry> REFERENCES = Map.ofEntries(
        entry("knuckle_wraps", Curve.PRIMITIVE, WeaponTrait.BRAWLER, WeaponTrait.NO_BLADES),
        entry("iron_knuckles", Curve.IRON, WeaponTrait.BRAWLER, WeaponTrait.NO_BLADES),
        entry("steel_knuckles", Curve.STEEL, WeaponTrait.BRAWLER),
        entry("wooden_club", Curve.PRIMITIVE, WeaponTrait.CLUB, WeaponTrait.LONG_SHAFT),
        entry("baseball_bat", Curve.IRON, WeaponTrait.CLUB, WeaponTrait.LONG_SHAFT),
        entry("steel_club", Curve.STEEL, WeaponTrait.CLUB, WeaponTrait.LONG_SHAFT),
        entry("pipe_baton", Curve.PRIMITIVE, WeaponTrait.ELECTRO, WeaponTrait.NO_STUN_EFFECT),
        entry("stun_baton", Curve.BATON, WeaponTrait.ELECTRO),
        entry("stone_sledgehammer", Curve.PRIMITIVE, WeaponTrait.LONG_SHAFT),
        entry("iron_sledgehammer", Curve.IRON, WeaponTrait.LONG_SHAFT),
        entry("steel_sledgehammer", Curve.STEEL, WeaponTrait.LONG_SHAFT),
        entry("bone_knife", Curve.PRIMITIVE, WeaponTrait.KNIFE, WeaponTrait.BLADE),
        entry("hunting_knife", Curve.IRON, WeaponTrait.KNIFE, WeaponTrait.BLADE),
        entry("machete", Curve.STEEL, WeaponTrait.MACHETE, WeaponTrait.BLADE, WeaponTrait.LONG_SHAFT),
        entry("stone_spear", Curve.PRIMITIVE, WeaponTrait.SPEAR, WeaponTrait.LONG_SHAFT),
        entry("iron_spear", Curve.IRON, WeaponTrait.SPEAR, WeaponTrait.LONG_SHAFT),
        entry("steel_spear", Curve.STEEL, WeaponTrait.SPEAR, WeaponTrait.LONG_SHAFT),
        entry("stone_axe", Curve.PRIMITIVE, WeaponTrait.TOOL, WeaponTrait.AXE, WeaponTrait.LONG_SHAFT),
        entry("iron_fireaxe", Curve.IRON, WeaponTrait.TOOL, WeaponTrait.AXE, WeaponTrait.LONG_SHAFT),
        entry("steel_axe", Curve.STEEL, WeaponTrait.TOOL, WeaponTrait.AXE, WeaponTrait.LONG_SHAFT),
        entry("iron_pickaxe", Curve.IRON, WeaponTrait.TOOL, WeaponTrait.LONG_SHAFT),
        entry("steel_pickaxe", Curve.STEEL, WeaponTrait.TOOL, WeaponTrait.LONG_SHAFT),
        entry("stone_shovel", Curve.PRIMITIVE, WeaponTrait.TOOL, WeaponTrait.SHOVEL, WeaponTrait.LONG_SHAFT),
        entry("iron_shovel", Curve.IRON, WeaponTrait.TOOL, WeaponTrait.SHOVEL, WeaponTrait.LONG_SHAFT),
        entry("steel_shovel", Curve.STEEL, WeaponTrait.TOOL, WeaponTrait.SHOVEL, WeaponTrait.LONG_SHAFT),
        entry("claw_hammer", Curve.HAMMER, WeaponTrait.TOOL, WeaponTrait.LONG_SHAFT),
        entry("wrench", Curve.PRIMITIVE, WeaponTrait.TOOL, WeaponTrait.LONG_SHAFT),
        entry("salvage_wrench", Curve.PRIMITIVE, WeaponTrait.TOOL, WeaponTrait.LONG_SHAFT));

    /** The one motor profile, shared by all motor weapons. */
    private static final Entry MOTOR = new Entry(
        Curve.MOTOR, Collections.unmodifiableSet(EnumSet.of(WeaponTrait.MELEE, WeaponTrait.TOOL, WeaponTrait.MOTOR)));
}
