/*
 * Sums protection, weight and comfort stats over a player's four armor slots, the glove and
 * climate supplemental slots and any active armor set bonus, then clamps each total into a fixed
 * range to build an ArmorProtection. Each armor piece contributes from its ArmorProfile data. When
 * an equipment profile is active for that slot, it also contributes that profile's effects and the
 * installed gear mods that validInstalledMods lets count. validInstallMods' filtering feeds both
 * the totals and the trade badge check. validateInstall repeats the same resolve-and-validate
 * steps for a candidate mod before it is added, without changing the stack.
 */
package com.ixnovik.survival.armor;

import com.ixnovik.survival.api.ArmorProtection;
import com.ixnovik.survival.config.SurvivalConfig;
import com.ixnovik.survival.data.ArmorModificationData;
import com.ixnovik.survival.data.ArmorProfile;
import com.ixnovik.survival.data.GearModProfile;
import com.ixnovik.survival.equipment.ArmorModDefinition;
import com.ixnovik.survival.equipment.ArmorModLoadout;
import com.ixnovik.survival.equipment.ArmorSetBonus;
import com.ixnovik.survival.equipment.ArmorSetBonusRuntime;
import com.ixnovik.survival.equipment.EquipmentEffects;
import com.ixnovik.survival.equipment.EquipmentProfile;
import com.ixnovik.survival.equipment.EquipmentProfileManager;
import com.ixnovik.survival.equipment.EquipmentResolution;
import com.ixnovik.survival.equipment.GearModDomainAdapter;
import com.ixnovik.survival.equipment.ModCategory;
import com.ixnovik.survival.equipment.OuterEquipmentSlot;
import com.ixnovik.survival.equipment.PocketContentsWeight;
import com.ixnovik.survival.equipment.SupplementalEquipmentData;
import com.ixnovik.survival.equipment.SupplementalEquipmentRules;
import com.ixnovik.survival.equipment.SupplementalEquipmentSlot;
import com.ixnovik.survival.equipment.WeightClass;
import com.ixnovik.survival.registry.DtcDataMaps;
import com.ixnovik.survival.registry.ModAttachments;
import com.ixnovik.survival.registry.ModDataComponents;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import de.calsator.neofab.neoforge.attachment.AttachmentType;

public final class ArmorComputation {
    private ArmorComputation() {}

    public static ArmorProtection calculate(Player player) {
        return calculate(player, false);
    }

    /**
     * Same totals as calculate, but medium and heavy pieces, judged by their active equipment
     * profile, add no base weight; their pocket contents and mod weight changes still count, and
     * the result is still clamped to 0–20.
     */
    public static float sprintWeightWithoutMediumHeavyBase(Player player) {
        return calculate(player, true).weight();
    }

    /**
     * A null profile counts as neither, so pieces without an active equipment profile always keep
     * their base weight.
     */
    private static boolean mediumHeavy(EquipmentProfile profile) {
        return profile != null && (profile.weightClass() == WeightClass.MEDIUM || profile.weightClass() == WeightClass.HEAVY);
    }

    // When excludeMediumHeavyBase is set, the base weight of medium and heavy pieces is left out.
    private static ArmorProtection calculate(Player player, boolean excludeMediumHeavyBase) {
        // Totals are only clamped at the very end, so intermediate sums may go negative or past a
        // bound; e.g. physical 0.5 from a chestplate plus 0.3 from plates gives 0.8, returned as
        // 0.75.
        float physical = 0, weight = 0, heat = 0, cold = 0, wet = 0, dry = 0, stamina = 0,
                pockets = 0, noise = 0, fall = 0, tools = 0, movement = 0;
        for (EquipmentSlot slot : new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            ItemStack stack = player.getItemBySlot(slot);
            if (stack.isEmpty()) continue;
            // Slots whose item has no ArmorProfile contribute nothing at all, not even pocket
            // weight or mods.
            ArmorProfile profile = ArmorProfileResolver.resolve(stack, slot);
            if (profile == null) continue;
            EquipmentResolution resolution = EquipmentProfileManager.resolve(stack, slot);
            OuterEquipmentSlot outerSlot = GearModDomainAdapter.outerSlot(slot);
            // active is null unless the equipment profile resolves ACTIVE and lists this outer
            // slot; that choice decides which stat source is used below and whether mods apply.
            EquipmentProfile active = activeProfile(resolution, outerSlot);
            physical += profile.physicalProtection();
            if (!(excludeMediumHeavyBase && mediumHeavy(active))) weight += profile.weight();
            // Pocket contents weight is added even when the piece's base weight is excluded.
            weight += PocketContentsWeight.ofArmor(stack);
            // Without an active profile only the ArmorProfile's insulation, cooling and wetness
            // values count; drying, stamina, pockets, noise and movement stay untouched.
            if (active == null) {
                cold += profile.insulation();
                heat += profile.cooling();
                wet += profile.wetnessProtection();
            } else {
                EquipmentEffects effects = active.effects();
                cold += (float) effects.coldComfort();
                heat += (float) effects.heatComfort();
                wet += (float) effects.wetnessResistance();
                dry += (float) effects.dryingRate();
                // Profile burden and noiseDelta are subtracted here, while mod stamina and noise
                // values below are added.
                stamina -= (float) effects.staminaBurden();
                pockets += (float) effects.pocketSlots();
                noise -= (float) effects.noiseDelta();
                movement += (float) effects.movementMultiplier();
            }
            ArmorModificationData mods = stack.get(ModDataComponents.ARMOR_MODIFICATIONS.get());
            // Mods apply only to pieces with an active profile, and only those validInstalledMods
            // lets through.
            if (mods != null && active != null)
                for (ResolvedMod installed : validInstalledMods(active, outerSlot, mods)) {
                    GearModProfile gear = installed.profile();
                    // Each mod's magnitude goes to the stat its category names and its per-stat
                    // deltas are added on top, so one mod can feed several stats; categories not
                    // listed here, such as TRADE_BADGE, add nothing through magnitude.
                    switch (gear.category()) {
                        case HARD_PLATE, JOINT_REINFORCEMENT -> physical += gear.magnitude();
                        case LIGHTWEIGHT_FITTINGS -> weight -= gear.magnitude();
                        case FLEXIBLE_JOINTS -> stamina += gear.magnitude();
                        case COLD_LINING -> cold += gear.magnitude();
                        case COOLING_FABRIC -> heat += gear.magnitude();
                        case WET_BARRIER -> wet += gear.magnitude();
                        case POCKETS -> pockets += gear.magnitude();
                        case SOUND_DAMPENING -> noise += gear.magnitude();
                        case IMPACT_PADS -> fall += gear.magnitude();
                        case TOOL_HOLDER -> tools += gear.magnitude();
                        default -> {
                        }
                    }
                    physical += gear.physicalDelta();
                    weight += gear.weightDelta();
                    heat += gear.heatDelta();
                    cold += gear.coldDelta();
                    wet += gear.wetnessDelta();
                    dry += gear.dryingDelta();
                    stamina += gear.staminaDelta();
                    noise += gear.noiseDelta();
                    fall += gear.fallDelta();
                }
        }
        // Gloves come from the supplemental attachment rather than an armor slot and only count
        // when SupplementalEquipmentRules permits equipping them.
        var supplemental = player.getData(ModAttachments.SUPPLEMENTAL_EQUIPMENT.get());
        ItemStack hand = supplemental.gloves();
        if (!hand.isEmpty()) {
            EquipmentResolution resolution = SupplementalEquipmentRules.resolve(hand, SupplementalEquipmentSlot.GLOVES);
            if (SupplementalEquipmentRules.mayEquip(hand, SupplementalEquipmentSlot.GLOVES, resolution)) {
                EquipmentProfile profile = resolution.profile();
                // Base protection and weight come from the item's ARMOR data map entry; gloves
                // without one still add their profile effects and mods.
                ArmorProfile baseProtection = hand.typeHolder().getData(DtcDataMaps.ARMOR);
                if (baseProtection != null) {
                    physical += baseProtection.physicalProtection();
                    if (!(excludeMediumHeavyBase && mediumHeavy(profile))) weight += baseProtection.weight();
                    weight += PocketContentsWeight.ofArmor(hand);
                }
                // Gloves add the same effect stats as armor except movement, which only armor
                // profiles and the set bonus change.
                EquipmentEffects effects = profile.effects();
                cold += (float) effects.coldComfort();
                heat += (float) effects.heatComfort();
                wet += (float) effects.wetnessResistance();
                dry += (float) effects.dryingRate();
                stamina -= (float) effects.staminaBurden();
                pockets += (float) effects.pocketSlots();
                noise -= (float) effects.noiseDelta();
                ArmorModificationData mods = hand.get(ModDataComponents.ARMOR_MODIFICATIONS.get());
                if (mods != null)
                    for (ResolvedMod installed : validInstalledMods(profile, OuterEquipmentSlot.GLOVES, mods)) {
                        GearModProfile gear = installed.profile();
                        switch (gear.category()) {
                            case HARD_PLATE, JOINT_REINFORCEMENT -> physical += gear.magnitude();
                            case LIGHTWEIGHT_FITTINGS -> weight -= gear.magnitude();
                            case FLEXIBLE_JOINTS -> stamina += gear.magnitude();
                            case COLD_LINING -> cold += gear.magnitude();
                            case COOLING_FABRIC -> heat += gear.magnitude();
                            case WET_BARRIER -> wet += gear.magnitude();
                            case POCKETS -> pockets += gear.magnitude();
                            case SOUND_DAMPENING -> noise += gear.magnitude();
                            case IMPACT_PADS -> fall += gear.magnitude();
                            case TOOL_HOLDER -> tools += gear.magnitude();
                            default -> {
                            }
                        }
                        physical += gear.physicalDelta();
                        weight += gear.weightDelta();
                        heat += gear.heatDelta();
                        cold += gear.coldDelta();
                        wet += gear.wetnessDelta();
                        dry += gear.dryingDelta();
                        stamina += gear.staminaDelta();
                        noise += gear.noiseDelta();
                        fall += gear.fallDelta();
                    }
            }
        }
        // Climate supplemental slots add only comfort, wetness, drying, stamina and noise effects;
        // they add no weight, pockets, movement or mods.
        for (SupplementalEquipmentSlot slot : SupplementalEquipmentSlot.values()) {
            if (!slot.isClimate()) continue;
            ItemStack item = supplemental.item(slot);
            if (item.isEmpty()) continue;
            EquipmentResolution resolution = SupplementalEquipmentRules.resolve(item, slot);
            if (!SupplementalEquipmentRules.mayEquip(item, slot, resolution)) continue;
            EquipmentEffects effects = resolution.profile().effects();
            cold += (float) effects.coldComfort();
            heat += (float) effects.heatComfort();
            wet += (float) effects.wetnessResistance();
            dry += (float) effects.dryingRate();
            stamina -= (float) effects.staminaBurden();
            noise -= (float) effects.noiseDelta();
        }
        // The set bonus is evaluated from the whole player and added once, after every piece.
        ArmorSetBonusRuntime.Result set = ArmorSetBonusRuntime.evaluate(player);
        if (set.active()) {
            ArmorSetBonus.Values values = set.values();
            physical += values.physicalProtection();
            heat += values.heatProtection();
            cold += values.coldProtection();
            wet += values.wetnessProtection();
            dry += values.dryingRate();
            stamina += values.staminaEfficiency();
            noise += values.noiseReduction();
            fall += values.fallProtection();
            movement += values.movementMultiplier();
        }
        // Clamping happens only here, so each bound caps the sum of all sources rather than any
        // single piece.
        return new ArmorProtection(clamp(physical, 0, 0.75f), clamp(weight, 0, 20), clamp(heat, 0, 0.80f), clamp(cold, 0, 0.80f), clamp(wet, 0, 0.85f), clamp(dry, 0, 0.80f), clamp(stamina, -0.50f, 0.35f), clamp(pockets, 0, 36), clamp(noise, -1.0f, 0.70f), clamp(fall, 0, 0.70f), clamp(tools, 0, 0.20f), clamp(movement, -0.25f, 0.08f));
    }

    /**
     * Returns 500 only when the head piece has an active profile covering the head slot and one of
     * its counted mods is the b7_survival:trade_badge item with TRADE_BADGE category and magnitude
     * exactly 0.05f; every other case, including a badge dropped by validInstalledMods, returns 0.
     */
    public static int tradeBadgeBasisPoints(Player player) {
        ItemStack stack = player.getItemBySlot(EquipmentSlot.HEAD);
        if (stack.isEmpty() || ArmorProfileResolver.resolve(stack, EquipmentSlot.HEAD) == null) return 0;
        EquipmentProfile profile = activeProfile(EquipmentProfileManager.resolve(stack, EquipmentSlot.HEAD), OuterEquipmentSlot.HEAD);
        ArmorModificationData mods = stack.get(ModDataComponents.ARMOR_MODIFICATIONS.get());
        if (profile == null || mods == null) return 0;
        for (ResolvedMod installed : validInstalledMods(profile, OuterEquipmentSlot.HEAD, mods))
            if (installed.definition().registryId().equals("b7_survival:trade_badge")
                    && installed.profile().category() == ModCategory.TRADE_BADGE && installed.profile().magnitude() == 0.05f)
                return 500;
        return 0;
    }

    /**
     * Checks, without changing the stack, whether modification may be added to target; returns a
     * rejection with a reason code at the first failed check, or an acceptance carrying the
     * current modification data, which may be a fresh empty record when the stack has none.
     */
    public static Validation validateInstall(ItemStack target, EquipmentSlot slot, Item modification) {
        ArmorProfile protection = ArmorProfileResolver.resolve(target, slot);
        if (protection == null) return Validation.reject("target_has_no_armor_profile");
        OuterEquipmentSlot outer = GearModDomainAdapter.outerSlot(slot);
        EquipmentResolution equipment = EquipmentProfileManager.resolve(target, slot);
        EquipmentProfile equipmentProfile = activeProfile(equipment, outer);
        if (equipmentProfile == null) return Validation.reject("equipment_profile_not_audited:" + equipment.status());
        GearModProfile requested = BuiltInRegistries.ITEM.wrapAsHolder(modification).getData(DtcDataMaps.GEAR_MOD);
        if (requested == null) return Validation.reject("item_has_no_gear_mod_profile");
        // Quality falls back to the stack's EQUIPMENT_QUALITY component, then to the armor
        // profile's default quality.
        ArmorModificationData existing = modificationData(target, protection.defaultQuality());
        ArrayList<ArmorModDefinition> accepted = new ArrayList<>();
        // occupied counts slots held by mods that no longer resolve: the stored unresolved list
        // plus installed ids whose item or gear profile is gone; these take room but add no
        // definition.
        int occupied = existing.unresolvedMods().size();
        ArrayList<ResolvedMod> resolvedInstalled = new ArrayList<>();
        for (String id : existing.installedMods()) {
            ResolvedMod resolved = resolveMod(id);
            if (resolved == null) occupied++;
            else {
                resolvedInstalled.add(resolved);
                accepted.add(resolved.definition());
            }
        }
        // The new mod is rejected if its non-blank exclusion group matches any resolvable
        // installed mod; blank groups never conflict.
        for (ResolvedMod installed : resolvedInstalled)
            if (!requested.exclusionGroup().isBlank() && requested.exclusionGroup().equals(installed.profile().exclusionGroup()))
                return Validation.reject("exclusion_group:" + requested.exclusionGroup());
        String id = BuiltInRegistries.ITEM.getKey(modification).toString();
        ArmorModDefinition definition;
        try {
            // A profile that toDefinition refuses with IllegalArgumentException becomes a
            // rejection instead of an exception.
            definition = GearModDomainAdapter.toDefinition(id, requested);
        } catch (IllegalArgumentException error) {
            return Validation.reject("invalid_gear_mod_profile:" + id);
        }
        accepted.add(definition);
        // The existing definitions plus the new one are validated together against the slot count
        // for the stored quality, and the loadout's own reason is passed through on failure.
        ArmorModLoadout.Validation loadout = ArmorModLoadout.validate(equipmentProfile, outer, accepted, SurvivalConfig.slotsForQuality(existing.quality()), occupied);
        if (!loadout.accepted()) return Validation.reject(loadout.reason());
        return Validation.accept(existing);
    }

    /**
     * Only reads the stack; the empty fallback is never written back to it.
     */
    static ArmorModificationData modificationData(ItemStack target, int fallbackQuality) {
        ArmorModificationData existing = target.get(ModDataComponents.ARMOR_MODIFICATIONS.get());
        if (existing != null) return existing;
        return ArmorModificationData.empty(target.getOrDefault(ModDataComponents.EQUIPMENT_QUALITY.get(), fallbackQuality));
    }

    /**
     * Null for any status other than ACTIVE, and for an active profile whose outerSlots do not
     * include slot.
     */
    private static EquipmentProfile activeProfile(EquipmentResolution resolution, OuterEquipmentSlot slot) {
        if (resolution.status() != EquipmentResolution.Status.ACTIVE) return null;
        return resolution.profile().outerSlots().contains(slot) ? resolution.profile() : null;
    }

    /**
     * Filters stored mods to those that take effect, keeping their stored order.
     */
    private static List<ResolvedMod> validInstalledMods(
            EquipmentProfile profile,
            OuterEquipmentSlot slot,
            ArmorModificationData mods
    ) {
        // occupied is the slot limit, the smaller of itemModSlotCap and the quality's slot count;
        // if installed plus unresolved entries exceed it, no mod counts at all, e.g. a limit of 2
        // with two installed and one unresolved returns an empty list.
        int occupied = Math.min(profile.itemModSlotCap(), SurvivalConfig.slotsForQuality(mods.quality()));
        if (mods.installedMods().size() + mods.unresolvedMods().size() > occupied) return List.of();
        var resolved = new ArrayList<ResolvedMod>();
        // used starts with unresolved entries and grows by each installed id that fails to
        // resolve, so dead entries still consume slots during validation.
        int used = mods.unresolvedMods().size();
        for (String modificationId : mods.installedMods()) {
            ResolvedMod mod = resolveMod(modificationId);
            if (mod == null) {
                used++;
                continue;
            }
            resolved.add(mod);
        }
        ArrayList<ResolvedMod> accepted = new ArrayList<>();
        // Greedy pass: a candidate is kept only if it shares no exclusion group with an earlier
        // kept mod and ArmorModLoadout accepts the kept mods plus it; with A, B, C where B shares
        // A's group, A and C can count while B is dropped.
        for (ResolvedMod candidate : resolved) {
            if (sameExclusionGroup(accepted, candidate.profile())) continue;
            ArrayList<ArmorModDefinition> definitions = new ArrayList<>(accepted.size() + 1);
            for (ResolvedMod selected : accepted) definitions.add(selected.definition());
            definitions.add(candidate.definition());
            if (ArmorModLoadout.validate(profile, slot, definitions, occupied, used).accepted()) accepted.add(candidate);
        }
        // Returned as an unmodifiable copy.
        return List.copyOf(accepted);
    }

    private static boolean sameExclusionGroup(List<ResolvedMod> accepted, GearModProfile candidate) {
        // A blank group matches nothing, so mods without a group never exclude each other.
        return !candidate.exclusionGroup().isBlank()
                && accepted.stream().anyMatch(selected -> candidate.exclusionGroup().equals(selected.profile().exclusionGroup()));
    }

    /**
     * Null when the id does not parse, names no registered item, the item has no GEAR_MOD data, or
     * toDefinition rejects the profile; callers count such ids as occupied slots.
     */
    private static ResolvedMod resolveMod(String modificationId) {
        Identifier identifier = Identifier.tryParse(modificationId);
        Item item = identifier == null ? null : BuiltInRegistries.ITEM.getOptional(identifier).orElse(null);
        GearModProfile profile = item == null ? null : BuiltInRegistries.ITEM.wrapAsHolder(item).getData(DtcDataMaps.GEAR_MOD);
        if (profile == null) return null;
        try {
            return new ResolvedMod(profile, GearModDomainAdapter.toDefinition(modificationId, profile));
        } catch (IllegalArgumentException error) {
            return null;
        }
    }

    private static float clamp(float value, float min, float max) { return Math.max(min, Math.min(max, value)); }

    /**
     * Pairs a gear mod's data-map profile with the definition built from it, so loadout checks and
     * stat totals share one resolution.
     */
    private record ResolvedMod(GearModProfile profile, ArmorModDefinition definition) {}

    /**
     * reason is a rejection code, or "accepted" on success; existing is null on rejection.
     */
    public record Validation(boolean accepted, String reason, ArmorModificationData existing) {
        static Validation reject(String reason) { return new Validation(false, reason, null); }
        static Validation accept(ArmorModificationData existing) { return new Validation(true, "accepted", existing); }
    }
}
