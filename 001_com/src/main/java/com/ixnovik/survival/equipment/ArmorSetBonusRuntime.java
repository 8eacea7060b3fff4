/*
 * Works out which armor set bonus, if any, a player currently earns. The player overload gathers
 * the four armor slots and the gloves attachment into one slot map. The map overload collects
 * distinct set ids from the worn pieces' armor data and tries each set in id order. The per-set
 * overload checks every required slot and passes the matching pieces to SetBonusEvaluator, which
 * decides completeness and tier. The first active set wins; otherwise the set with the most
 * matching pieces is returned with its missing slots.
 */
package com.ixnovik.survival.equipment;

import com.ixnovik.survival.data.ArmorProfile;
import com.ixnovik.survival.registry.DtcDataMaps;
import com.ixnovik.survival.registry.ModAttachments;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** Evaluates profiled armor set bonuses across the canonical outer equipment slots. */
public final class ArmorSetBonusRuntime {
    private ArmorSetBonusRuntime() {
    }

    public static Result evaluate(Player player) {
        EnumMap<OuterEquipmentSlot, ItemStack> equipped = new EnumMap<>(OuterEquipmentSlot.class);
        equipped.put(OuterEquipmentSlot.HEAD, player.getItemBySlot(EquipmentSlot.HEAD));
        equipped.put(OuterEquipmentSlot.CHEST, player.getItemBySlot(EquipmentSlot.CHEST));
        equipped.put(OuterEquipmentSlot.LEGS, player.getItemBySlot(EquipmentSlot.LEGS));
        equipped.put(OuterEquipmentSlot.FEET, player.getItemBySlot(EquipmentSlot.FEET));
        ItemStack gloves = player.getData(ModAttachments.SUPPLEMENTAL_EQUIPMENT.get()).gloves();
        // Gloves that SupplementalEquipmentRules does not allow in the gloves slot are treated as
        // empty, so they never count toward a set.
        equipped.put(OuterEquipmentSlot.GLOVES,
                SupplementalEquipmentRules.mayEquip(gloves, SupplementalEquipmentSlot.GLOVES)
                        ? gloves : ItemStack.EMPTY);
        return evaluate(equipped);
    }

    public static Result evaluate(Map<OuterEquipmentSlot, ItemStack> equipment) {
        LinkedHashMap<String, ArmorSetBonus> candidateSets = new LinkedHashMap<>();
        // Sorting by set id fixes the candidate order, and so which complete set wins. For a
        // repeated id, putIfAbsent keeps the bonus of the first piece in the map's iteration
        // order.
        equipment.values().stream()
                .filter(stack -> stack != null && !stack.isEmpty())
                .map(ArmorSetBonusRuntime::profile)
                .flatMap(Optional::stream)
                .filter(profile -> !profile.setId().isEmpty() && profile.setBonus().present())
                .sorted(Comparator.comparing(ArmorProfile::setId))
                .forEach(profile -> candidateSets.putIfAbsent(profile.setId(), profile.setBonus()));

        Result best = Result.none();
        // An inactive candidate replaces best only with strictly more pieces, so ties keep the
        // earlier set id.
        for (Map.Entry<String, ArmorSetBonus> candidate : candidateSets.entrySet()) {
            Result result = evaluate(candidate.getKey(), candidate.getValue(), equipment);
            if (result.active()) {
                return result;
            }
            if (result.presentPieces() > best.presentPieces()) {
                best = result;
            }
        }
        return best;
    }

    public static Result evaluate(String setId, ArmorSetBonus configured,
                                  Map<OuterEquipmentSlot, ItemStack> equipment) {
        if (setId == null || setId.isBlank() || configured == null || !configured.present()) {
            return Result.none();
        }
        ArrayList<EquippedPiece> pieces = new ArrayList<>();
        boolean descriptorMismatch = false;
        // Only required slots are inspected, so a matching piece in any other slot never counts.
        for (OuterEquipmentSlot slot : configured.requiredSlots()) {
            ItemStack stack = equipment.getOrDefault(slot, ItemStack.EMPTY);
            Optional<ArmorProfile> profile = profile(stack);
            if (profile.isEmpty() || !setId.equals(profile.get().setId())) {
                continue;
            }
            // A piece with this set id but a different bonus descriptor is left out. The flag then
            // makes an inactive result report set_descriptor_mismatch instead of the evaluator's
            // reason.
            if (!configured.equals(profile.get().setBonus())) {
                descriptorMismatch = true;
                continue;
            }
            pieces.add(new EquippedPiece(profileId(stack), setId, slot,
                    EquipmentTier.quality(stack, profile.get().defaultQuality())));
        }
        SetBonusResult setResult = SetBonusEvaluator.evaluate(
                new SetDefinition(setId, configured.requiredSlots()), pieces);
        if (!setResult.active()) {
            String reason = descriptorMismatch ? "set_descriptor_mismatch" : setResult.reason();
            return new Result(false, setId, configured, Optional.empty(), ArmorSetBonus.Values.NONE,
                    setResult.missingSlots(), pieces.size(), reason);
        }
        // orElseThrow turns an active evaluator result without a level into an exception.
        EquipmentQuality tier = setResult.level().orElseThrow();
        return new Result(true, setId, configured, Optional.of(tier), configured.atTier(tier),
                Set.of(), pieces.size(), "complete_lowest_tier");
    }

    private static Optional<ArmorProfile> profile(ItemStack stack) {
        // A stack whose item has no armor data map entry yields empty and is ignored as a set
        // piece.
        return stack == null || stack.isEmpty()
                ? Optional.empty()
                : Optional.ofNullable(stack.typeHolder().getData(DtcDataMaps.ARMOR));
    }

    private static String profileId(ItemStack stack) {
        return BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
    }

    public record Result(boolean active,
                         String setId,
                         ArmorSetBonus definition,
                         Optional<EquipmentQuality> tier,
                         ArmorSetBonus.Values values,
                         Set<OuterEquipmentSlot> missingSlots,
                         int presentPieces,
                         String reason) {
        public Result {
            tier = tier == null ? Optional.empty() : tier;
            missingSlots = Set.copyOf(missingSlots);
        }

        public static Result none() {
            return new Result(false, "", ArmorSetBonus.NONE, Optional.empty(),
                    ArmorSetBonus.Values.NONE, Set.of(), 0, "no_profiled_set");
        }
    }
}
