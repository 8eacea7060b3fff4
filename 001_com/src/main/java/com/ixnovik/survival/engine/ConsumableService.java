/*
 * Applies eating, drinking and profile-driven consumption to a player's SURVIVAL_STATE attachment.
 * Item-use finish events go through finished(), which either applies a ConsumableProfile or
 * converts native food values into fullness. Water containers go through consumeWater(). Both
 * profile and water paths build an editor from a MeasuredDiseaseService exposure, roll disease,
 * re-check exposure.current() and only then write and commit the new state. LEDGER ensures one
 * claim per player, game tick and item id, and it is shared by both paths.
 */
package com.ixnovik.survival.engine;

import com.ixnovik.survival.challenge.ChallengeService;
import com.ixnovik.survival.challenge.ChallengeSignals;
import com.ixnovik.survival.challenge.ChallengeTrigger;
import com.ixnovik.survival.data.ConsumableProfile;
import com.ixnovik.survival.data.ConsumableType;
import com.ixnovik.survival.data.ProfileEffect;
import com.ixnovik.survival.data.StackRule;
import com.ixnovik.survival.data.SurvivalState;
import com.ixnovik.survival.data.SurvivalStateEditor;
import com.ixnovik.survival.data.TimedBonusStatus;
import com.ixnovik.survival.data.WaterContainerData;
import com.ixnovik.survival.data.WaterQuality;
import com.ixnovik.survival.medicine.FieldMedicineRules;
import com.ixnovik.survival.medicine.ProfileMedicine;
import com.ixnovik.survival.registry.DtcDataMaps;
import com.ixnovik.survival.registry.ModAttachments;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import de.calsator.neofab.neoforge.event.entity.living.LivingEntityUseItemEvent;

public final class ConsumableService {
    /**
     * This static state spans all players; clear() empties it and forget() drops a single player's
     * entry.
     */
    private static final ConsumptionLedger LEDGER = new ConsumptionLedger();
    private static final Identifier WATERBORNE = Identifier.fromNamespaceAndPath("b7_survival", "waterborne_illness");
    private static final Set<Identifier> BOTTLED_WATER = Set.of(
            Identifier.fromNamespaceAndPath("b7_gear", "murky_water"),
            Identifier.fromNamespaceAndPath("b7_gear", "boiled_water"),
            Identifier.fromNamespaceAndPath("b7_gear", "clean_water")
    );
    /**
     * Maps each water quality to the hydration it grants and its baseline disease risk. CLEAN has
     * a risk of zero, but container contamination can still raise the rolled risk.
     */
    private static final Map<WaterQuality, WaterDose> WATER = Map.of(
            WaterQuality.NATURAL, new WaterDose(12, 0.18F),
            WaterQuality.STAGNANT, new WaterDose(10, 0.28F),
            WaterQuality.HEAVILY_CONTAMINATED, new WaterDose(6, 0.65F),
            WaterQuality.BOILED, new WaterDose(14, 0.05F),
            WaterQuality.FILTERED, new WaterDose(16, 0.01F),
            WaterQuality.CLEAN, new WaterDose(18, 0)
    );

    private ConsumableService() {
    }

    public static void finished(LivingEntityUseItemEvent.Finish event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        ItemStack stack = event.getItem();
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        ConsumableProfile profile = stack.typeHolder().getData(DtcDataMaps.CONSUMABLE);
        // The claim happens before the profile lookup, so native foods are also limited to one
        // application per player, tick and item id.
        if (!LEDGER.claim(player.getUUID(), player.level().getGameTime(), id.toString())) {
            return;
        }
        // Items without a profile only add fullness from their food component; non-food items
        // without a profile do nothing further.
        if (profile == null) {
            FoodProperties food = stack.get(DataComponents.FOOD);
            if (food != null) {
                applyNativeFood(player, food);
            }
            return;
        }
        ProfileMedicine medicine = ProfileMedicine.begin(player, profile);
        boolean applied = apply(player, profile, 1, medicine, id);
        // The water challenge fires only for the bottled water items and only when the profile was
        // actually applied.
        if (applied && BOTTLED_WATER.contains(id)) {
            ChallengeService.record(player, ChallengeTrigger.DRANK_WATER,
                    ChallengeSignals.WATER);
        }
        if (medicine != null) {
            medicine.finish(applied);
        }
        // The remainder is handed out whenever a profile exists, even if applying the profile
        // failed.
        profile.remainder().ifPresent(remainderId -> applyRemainder(event, player, remainderId));
    }

    public static boolean consumeWater(
            ServerPlayer player,
            WaterContainerData data,
            String sourceId
    ) {
        try (MeasuredDiseaseService.Exposure exposure =
                     MeasuredDiseaseService.begin(player)) {
            // A null exposure, an empty container or a repeated claim in the same tick ends the
            // drink with nothing written.
            if (exposure == null
                    || data.isEmpty()
                    || !LEDGER.claim(
                            player.getUUID(),
                            player.level().getGameTime(),
                            sourceId)) {
                return false;
            }
            WaterDose dose = WATER.get(data.quality());
            // The roll uses whichever is higher, the quality's baseline or the container's own
            // contamination. For STAGNANT water with contamination 0.4, the roll uses 0.4 rather
            // than 0.28.
            MeasuredDiseaseAttempt.Result disease =
                    exposure.roll(Math.max(dose.risk, data.contamination()));
            if (disease == MeasuredDiseaseAttempt.Result.HELD
                    || !exposure.current()) {
                return false;
            }
            SurvivalStateEditor editor =
                    new SurvivalStateEditor(exposure.initial());
            editor.hydration += dose.hydration;
            // An ILL result adds the waterborne illness for 2400 ticks, extending it if it is
            // already present.
            if (disease == MeasuredDiseaseAttempt.Result.ILL) {
                editor.addStatus(new ProfileEffect(
                        WATERBORNE,
                        2400,
                        0,
                        StackRule.EXTEND
                ));
            }
            SurvivalState next = editor.build();
            if (!exposure.current()) {
                return false;
            }
            player.setData(ModAttachments.SURVIVAL_STATE, next);
            // A false result from committed leaves the attachment already set but skips the
            // challenge and reports failure.
            if (!exposure.committed(next)) {
                return false;
            }
            ChallengeService.record(player, ChallengeTrigger.DRANK_WATER,
                    ChallengeSignals.WATER);
            return true;
        }
    }

    public static void apply(ServerPlayer player, ConsumableProfile profile) {
        apply(player, profile, 1);
    }

    /**
     * vitalsFactor scales only the incoming heal rate; nourishment, stamina and hydration are
     * always added at full value.
     */
    static boolean apply(ServerPlayer player, ConsumableProfile profile,
                         float vitalsFactor) {
        return apply(player, profile, vitalsFactor, null);
    }

    static boolean apply(
            ServerPlayer player,
            ConsumableProfile profile,
            float vitalsFactor,
            ProfileMedicine medicine
    ) {
        return apply(player, profile, vitalsFactor, medicine, null);
    }

    private static boolean apply(
            ServerPlayer player,
            ConsumableProfile profile,
            float vitalsFactor,
            ProfileMedicine medicine,
            Identifier consumedId
    ) {
        try (MeasuredDiseaseService.Exposure exposure =
                     MeasuredDiseaseService.begin(player)) {
            if (exposure == null) {
                return false;
            }
            SurvivalStateEditor editor =
                    new SurvivalStateEditor(exposure.initial());
            // The stamina cap is refreshed before instant stamina is added, so the editor is
            // compared against the current maximum.
            CharacterStaminaCapacity.refresh(player, editor);
            if (!exposure.current()) {
                return false;
            }
            // When medicine is present, its confirmed factor replaces the caller's factor.
            float factor = medicine == null ? vitalsFactor
                    : medicine.confirmedFactor();
            editor.fullness += profile.vitals().nourishment();
            HealingReserveRules.Pool healing = HealingReserveRules.append(
                    editor.healReserve,
                    editor.healPerSecond,
                    profile.vitals().healReserve(),
                    profile.vitals().healPerSecond() * factor
            );
            editor.healReserve = healing.reserve();
            editor.healPerSecond = healing.perSecond();
            editor.stamina += profile.vitals().instantStamina();
            TimedBonusStatus.apply(editor, profile.timedBonuses());
            // Injury treatment needs the consumed item id, which only finished() supplies, so the
            // public apply overloads never treat injuries.
            if (consumedId != null
                    && profile.type() == ConsumableType.MEDICINE) {
                editor.injury = FieldMedicineRules.treatProfileInjury(
                        editor.injury,
                        consumedId.toString()
                );
            }
            // Treatments are removed before effects are added, so a profile that lists the same
            // status in both ends up with that status applied.
            profile.treatments().forEach(editor::removeStatus);
            profile.effects().forEach(editor::addStatus);
            MeasuredDiseaseAttempt.Result disease =
                    exposure.roll(profile.diseaseRisk());
            if (disease == MeasuredDiseaseAttempt.Result.HELD
                    || !exposure.current()) {
                return false;
            }
            // An ILL roll adds the food disease status for 3600 ticks, extending it if it is
            // already present.
            if (disease == MeasuredDiseaseAttempt.Result.ILL) {
                editor.addStatus(new ProfileEffect(
                        MeasuredDiseaseRules.FOOD,
                        3600,
                        0,
                        StackRule.EXTEND
                ));
            }
            editor.hydration += profile.vitals().hydration();
            SurvivalState next = editor.build();
            if (!exposure.current()) {
                return false;
            }
            player.setData(ModAttachments.SURVIVAL_STATE, next);
            return exposure.committed(next);
        }
    }

    /**
     * Bypasses the disease exposure entirely: the attachment is read, raised in fullness and
     * written back with no roll or commit.
     */
    static void applyNativeFood(ServerPlayer player, FoodProperties food) {
        SurvivalStateEditor editor = new SurvivalStateEditor(
                player.getData(ModAttachments.SURVIVAL_STATE)
        );
        editor.fullness += nativeNourishment(food);
        player.setData(ModAttachments.SURVIVAL_STATE, editor.build());
    }

    /**
     * Five points per nutrition plus two per saturation, never negative. Nutrition 4 with
     * saturation 2.4 gives 20 + 4.8 = 24.8.
     */
    static float nativeNourishment(FoodProperties food) {
        return Math.max(
                0,
                food.nutrition() * 5
                        + food.saturation() * 2
        );
    }

    private static void applyRemainder(
            LivingEntityUseItemEvent.Finish event,
            ServerPlayer player,
            Identifier remainderId
    ) {
        Item item = BuiltInRegistries.ITEM.getOptional(remainderId).orElse(null);
        if (item == null) {
            return;
        }
        ItemStack remainder = new ItemStack(item);
        // An empty result stack is replaced by the remainder; otherwise the remainder goes into
        // the inventory, or is dropped at the player if the inventory cannot take it.
        if (event.getResultStack().isEmpty()) {
            event.setResultStack(remainder);
        } else if (!player.getInventory().add(remainder)) {
            player.drop(remainder, false);
        }
    }

    private record WaterDose(float hydration, float risk) {
    }

    public static void clear() {
        LEDGER.clear();
    }

    /**
     * Drops only this player's last claim, so their next consumption is accepted regardless of
     * tick.
     */
    public static void forget(UUID playerId) {
        LEDGER.forget(playerId);
    }
}
