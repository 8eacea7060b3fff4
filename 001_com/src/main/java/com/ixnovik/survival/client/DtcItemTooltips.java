/*
 * Builds the extra tooltip lines for this mod's items from a NeoForge ItemTooltipEvent, appending
 * to the event's mutable tooltip list. The public append method first picks one type-specific
 * section: gear mod, knowledge magazine, special book, badge, workshop material, station, or armor
 * as the fallback. It then runs sections that apply to any stack: wrench and lockpick hints, field
 * medicine, drink vitals and heavy attack. Values come from item data components, data-map
 * profiles and client-side synchronized state, and are formatted in the game's current language.
 * Line order in the tooltip follows call order, so moving a call moves its lines.
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.badge.BadgeType;
import com.ixnovik.survival.combat.HeavyAttackProfile;
import com.ixnovik.survival.combat.HeavyAttackRules;
import com.ixnovik.survival.data.ArmorModificationData;
import com.ixnovik.survival.data.ArmorProfile;
import com.ixnovik.survival.data.ConsumableProfile;
import com.ixnovik.survival.data.ConsumableType;
import com.ixnovik.survival.data.GearModKind;
import com.ixnovik.survival.data.GearModProfile;
import com.ixnovik.survival.equipment.ArmorSetBonus;
import com.ixnovik.survival.equipment.ArmorSetBonusRuntime;
import com.ixnovik.survival.equipment.EquipmentQuality;
import com.ixnovik.survival.equipment.EquipmentTier;
import com.ixnovik.survival.equipment.OuterEquipmentSlot;
import com.ixnovik.survival.item.BadgeItem;
import com.ixnovik.survival.item.GearModItem;
import com.ixnovik.survival.item.KnowledgeMagazineItem;
import com.ixnovik.survival.item.SpecialBookItem;
import com.ixnovik.survival.item.WorkshopMaterialItem;
import com.ixnovik.survival.knowledge.KnowledgeRecipeGate;
import com.ixnovik.survival.knowledge.KnowledgeService;
import com.ixnovik.survival.medicine.FieldMedicineRules;
import com.ixnovik.survival.network.HazardProfileSyncPayload;
import com.ixnovik.survival.registry.DtcDataMaps;
import com.ixnovik.survival.registry.ModDataComponents;
import com.ixnovik.survival.registry.ModItems;
import com.ixnovik.survival.specialbook.SpecialBookCompletionDefinition;
import com.ixnovik.survival.specialbook.SpecialBookDefinitions;
import com.ixnovik.survival.specialbook.SpecialBookId;
import com.ixnovik.survival.specialbook.SpecialBookService;
import com.ixnovik.survival.station.StationItem;
import com.ixnovik.survival.station.StationKind;

import java.text.NumberFormat;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.equipment.Equippable;
import de.calsator.neofab.Bruecke;
import de.calsator.neofab.neoforge.event.entity.player.ItemTooltipEvent;

/**
 * Stateless holder of static helpers; every method writes straight into the event's tooltip list
 * and keeps nothing between calls.
 */
public final class DtcItemTooltips {
    /**
     * Private so the class is only used through its static methods.
     */
    private DtcItemTooltips() {
    }

    /**
     * Entry point for each tooltip build. The if/else chain allows at most one type-specific
     * section per stack, so an item matching an earlier instanceof check never reaches a later
     * one, and never reaches the armor fallback. The sections after the chain run for every stack
     * and each decides for itself whether it applies.
     */
    public static void append(ItemTooltipEvent event) {
        ItemStack stack = event.getItemStack();
        if (stack.getItem() instanceof GearModItem) {
            appendGearMod(event, stack);
        } else if (stack.getItem() instanceof KnowledgeMagazineItem item) {
            appendKnowledge(event, item);
        } else if (stack.getItem() instanceof SpecialBookItem item) {
            appendSpecialBook(event, item);
        } else if (stack.getItem() instanceof BadgeItem item) {
            appendBadge(event, item);
        } else if (stack.getItem() instanceof WorkshopMaterialItem item) {
            appendWorkshopMaterial(event, item.id());
        } else if (stack.getItem() instanceof StationItem item) {
            appendStation(event, item.kind());
        } else {
            // Fallback for all other items; appendArmor returns without adding anything unless the
            // stack has an armor profile and a humanoid armor slot.
            appendArmor(event, stack);
        }
        // Wrench and lockpick checks sit outside the chain, so these lines are added whatever
        // section was chosen above.
        if (stack.is(ModItems.SALVAGE_WRENCH.get())) {
            event.getToolTip().add(Component.translatable("tooltip.b7_survival.salvage_wrench.use"));
        }
        if (stack.is(ModItems.LOCKPICK.get())) {
            event.getToolTip().add(Component
                    .translatable("tooltip.b7_survival.lockpick.use")
                    .withStyle(ChatFormatting.GRAY));
            event.getToolTip().add(Component
                    .translatable("tooltip.b7_survival.lockpick.breakage")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
        // These three run last and in this order, so medicine, drink and heavy-attack lines always
        // come after the type-specific lines.
        appendFieldMedicine(event, stack);
        appendProfileDrinkVitals(event, stack);
        appendHeavyAttack(event, stack);
    }

    /**
     * Adds medicine lines only for a plain timed use of a known medicine item, and then also
     * removes the duplicated vanilla effect lines that would repeat what these lines show.
     */
    private static void appendFieldMedicine(ItemTooltipEvent event, ItemStack stack) {
        // The medicine is looked up by the full registry key text, namespace included, so only
        // items whose key FieldMedicineRules knows produce a value.
        Optional<FieldMedicineRules.Medicine> medicine = FieldMedicineRules.Medicine.find(
                BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
        Consumable consumable = stack.get(DataComponents.CONSUMABLE);
        // All of these must hold: a medicine entry, a consumable with a positive use time, no
        // on-consume effects, no use remainder, and no consumable data-map profile. A viewer with
        // infinite materials also opts out, but a null entity still passes, so tooltips built
        // without a player show the lines.
        boolean ordinaryMedicineUse = medicine.isPresent()
                && consumable != null && consumable.consumeTicks() > 0
                && consumable.onConsumeEffects().isEmpty()
                && !stack.has(DataComponents.USE_REMAINDER)
                && stack.typeHolder().getData(DtcDataMaps.CONSUMABLE) == null
                && (event.getEntity() == null || !event.getEntity().hasInfiniteMaterials());
        if (!ordinaryMedicineUse) {
            return;
        }

        // These lines are matched as exact plain strings, section-sign colour codes and leading
        // space included, so any change in their wording or formatting stops them from matching
        // and removing anything.
        Set<String> duplicatedVanillaGoldenEffects = Set.of(
                "§7Item Effect:",
                " §9Regeneration II for 20 seconds",
                " §9Regeneration II for 40 seconds",
                " §9Absorption II, Resistance I, Regeneration II, for 60 seconds",
                " §9Removes most negative effects and provides many positive effects");
        // Removal compares each component's getString text, so only lines whose rendered text is
        // exactly one of the set are dropped; every other line stays.
        event.getToolTip().removeIf(line -> duplicatedVanillaGoldenEffects.contains(line.getString()));

        FieldMedicineRules.Medicine value = medicine.orElseThrow();
        // Dose is computed with 0 as the second argument, so the tooltip always shows this one
        // fixed dose for the medicine.
        FieldMedicineRules.Dose dose = FieldMedicineRules.dose(value, 0);
        // The translation key is built from the enum constant name lowercased with the root
        // locale, so a constant RAW_NAME reads "tooltip.b7_survival.medicine.raw_name" on any
        // system locale.
        event.getToolTip().add(Component
                .translatable("tooltip.b7_survival.medicine."
                        + value.name().toLowerCase(Locale.ROOT))
                .withStyle(ChatFormatting.GRAY));
        // The reserve line appears only for a positive reserve. Both numbers are multiplied by 5
        // before formatting, so a reserve of 2 and a rate of 0.3 show as "10" and "1.5".
        if (dose.reserve() > 0.0F) {
            event.getToolTip().add(Component
                    .translatable("tooltip.b7_survival.medicine.reserve",
                            decimal(dose.reserve() * 5.0F),
                            decimal(dose.perSecond() * 5.0F))
                    .withStyle(ChatFormatting.GREEN));
        }
        // The experience line is added for every medicine that passed the check above, whether or
        // not a reserve line was shown.
        event.getToolTip().add(Component
                .translatable("tooltip.b7_survival.medicine.experience",
                        dose.xp())
                .withStyle(ChatFormatting.DARK_GRAY));
    }

    /**
     * Adds nourishment and hydration lines only for stacks whose consumable data-map profile has
     * type DRINK; a missing profile or any other type adds nothing.
     */
    private static void appendProfileDrinkVitals(ItemTooltipEvent event, ItemStack stack) {
        ConsumableProfile profile = stack.typeHolder().getData(DtcDataMaps.CONSUMABLE);
        if (profile == null || profile.type() != ConsumableType.DRINK) {
            return;
        }
        // signedDecimal gives "+3" for 3, "-1.5" for -1.5 and a bare "0" for zero, so a drink that
        // dries the player shows a minus sign.
        event.getToolTip().add(Component
                .translatable("tooltip.b7_survival.drink.nourishment",
                        signedDecimal(profile.vitals().nourishment()))
                .withStyle(ChatFormatting.GOLD));
        event.getToolTip().add(Component
                .translatable("tooltip.b7_survival.drink.hydration",
                        signedDecimal(profile.vitals().hydration()))
                .withStyle(ChatFormatting.AQUA));
    }

    /**
     * Station lines share one size line with the fixed arguments 2, 2 and 1, so every station kind
     * reports the same footprint.
     */
    private static void appendStation(ItemTooltipEvent event, StationKind kind) {
        event.getToolTip().add(Component
                .translatable("tooltip.b7_survival.bunker.size", 2, 2, 1)
                .withStyle(ChatFormatting.GRAY));
        // The usage key is built from kind.id(), so each StationKind needs its own ".use"
        // translation.
        event.getToolTip().add(Component
                .translatable("tooltip.b7_survival." + kind.id() + ".use")
                .withStyle(ChatFormatting.GRAY));
        event.getToolTip().add(Component
                .translatable("tooltip.b7_survival.station.queue")
                .withStyle(ChatFormatting.DARK_GRAY));
    }

    /**
     * Both keys are built from the material id, so each workshop material needs a ".source" and a
     * ".use" translation.
     */
    private static void appendWorkshopMaterial(ItemTooltipEvent event, String id) {
        event.getToolTip().add(Component
                .translatable("tooltip.b7_survival." + id + ".source")
                .withStyle(ChatFormatting.GRAY));
        event.getToolTip().add(Component
                .translatable("tooltip.b7_survival." + id + ".use")
                .withStyle(ChatFormatting.DARK_GRAY));
    }

    /**
     * Adds heavy-attack lines only when HeavyAttackRules resolves a profile for the stack;
     * otherwise nothing is added.
     */
    private static void appendHeavyAttack(ItemTooltipEvent event, ItemStack stack) {
        HeavyAttackRules.resolve(stack).ifPresent(profile -> {
            // Timing comes from a separate profile adjusted for this stack, while style, damage
            // and block multiplier are read from the resolved profile itself.
            HeavyAttackProfile timing = HeavyAttackRules.timingProfile(profile, stack);
            String styleKey = "tooltip.b7_survival.heavy_attack.style."
                    + profile.style().name().toLowerCase(Locale.ROOT);
            // Damage is scaled from a base of 1.0, multiplied by 100 and rounded, so a result of
            // 1.35 shows as 135. The stamina cost passes whether the viewer is in creative, and a
            // null entity counts as not creative.
            event.getToolTip().add(Component.translatable("tooltip.b7_survival.heavy_attack",
                    Component.translatable(styleKey),
                    Math.round(HeavyAttackRules.scaledDamage(profile, stack, 1.0F) * 100.0F),
                    Math.round(HeavyAttackRules.staminaCost(
                            profile, stack,
                            event.getEntity() != null && event.getEntity().isCreative())))
                    .withStyle(ChatFormatting.AQUA));
            // Ticks become seconds at 20 per tick-second. The second value is cooldown minus
            // windup, the time left after the windup, so windup 10 and cooldown 30 show "0.5" and
            // "1".
            event.getToolTip().add(Component.translatable(
                    "tooltip.b7_survival.heavy_attack.timing",
                    decimal(timing.windupTicks() / 20.0F),
                    decimal((timing.cooldownTicks() - timing.windupTicks()) / 20.0F),
                    decimal(profile.blockProgressMultiplier()))
                    .withStyle(ChatFormatting.GRAY));
            event.getToolTip().add(Component
                    .translatable("tooltip.b7_survival.heavy_attack.native_priority")
                    .withStyle(ChatFormatting.DARK_GRAY));
        });
    }

    /**
     * Shows the book's series and band, publication experience, ownership, and the series
     * collection bonus. Holding Shift shows completion details; otherwise it shows this single
     * book's ability.
     */
    private static void appendSpecialBook(ItemTooltipEvent event, SpecialBookItem item) {
        SpecialBookId bookId = item.bookId();
        // The band is shown against a fixed total of 7, and the same 7 is used for the collection
        // count below.
        event.getToolTip().add(Component
                .translatable(bookId.series().translationKey())
                .append(" · ")
                .append(Component.translatable("tooltip.b7_survival.special_book.band",
                        bookId.band(), 7))
                .withStyle(ChatFormatting.AQUA));
        appendPublicationExperience(event);

        // The viewing player can be null; ownership and completion then default to false and the
        // player-only lines are skipped.
        Player player = event.getEntity();
        boolean owned = player != null && SpecialBookService.has(player, bookId);
        boolean complete = player != null && SpecialBookService.isComplete(player, bookId.series());
        if (player != null) {
            // The status key depends on ownership and on whether the player has infinite materials
            // or is a spectator; the colour only follows ownership.
            String status = BookTooltipLayout.statusKey(
                    owned,
                    player.hasInfiniteMaterials() || player.isSpectator());
            event.getToolTip().add(Component.translatable(status)
                    .withStyle(owned ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
        }

        // The completion definition is looked up for the whole series and is used both for the
        // bonus line and for the Shift view.
        SpecialBookCompletionDefinition completionDefinition =
                SpecialBookDefinitions.completion(bookId.series());
        event.getToolTip().add(Component.translatable("tooltip.b7_survival.special_book.combat_scope")
                .withStyle(ChatFormatting.DARK_GRAY));
        if (player != null) {
            // Collection progress is the owned count in the series over 7, green once the series
            // is complete.
            event.getToolTip().add(Component.translatable("tooltip.b7_survival.special_book.collection",
                            SpecialBookService.count(player, bookId.series()), 7)
                    .withStyle(complete ? ChatFormatting.GREEN : ChatFormatting.GRAY));
        }
        event.getToolTip().add(Component.translatable("tooltip.b7_survival.special_book.collection_bonus",
                        Component.translatable(completionDefinition.abilityTranslationKey()))
                .withStyle(ChatFormatting.GOLD));
        // The Shift branch returns early, so the single-book details and the "hold shift" hint
        // show only while Shift is not held, and "release shift" only while it is.
        if (Bruecke.hasShiftDown(event)) {
            event.getToolTip().add(Component.translatable(complete
                            ? "tooltip.b7_survival.special_book.bonus_learned"
                            : "tooltip.b7_survival.special_book.bonus_locked")
                    .withStyle(complete ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
            event.getToolTip().add(Component
                    .translatable(completionDefinition.appliesToTranslationKey())
                    .withStyle(ChatFormatting.DARK_GRAY));
            event.getToolTip().add(Component
                    .translatable(completionDefinition.effectTranslationKey())
                    .withStyle(ChatFormatting.GRAY));
            // Availability in the Shift view is checked against the series completion definition,
            // not the individual book.
            appendBookAvailability(event, ClientSpecialBookAvailability.active(completionDefinition));
            event.getToolTip()
                    .add(Component.translatable("tooltip.b7_survival.special_book.release_shift")
                            .withStyle(ChatFormatting.DARK_GRAY));
            return;
        }

        // If byId finds no definition for this book, no ability lines are added but the "hold
        // shift" hint still is.
        SpecialBookDefinitions.byId(bookId).ifPresent(definition -> {
            event.getToolTip().add(Component.translatable(definition.abilityTranslationKey())
                    .withStyle(ChatFormatting.AQUA));
            event.getToolTip().add(Component
                    .translatable(definition.appliesToTranslationKey())
                    .withStyle(ChatFormatting.DARK_GRAY));
            event.getToolTip().add(Component.translatable(definition.effectTranslationKey())
                    .withStyle(ChatFormatting.GRAY));
            appendBookAvailability(event, ClientSpecialBookAvailability.active(definition));
        });
        event.getToolTip().add(Component.translatable("tooltip.b7_survival.special_book.hold_shift")
                .withStyle(ChatFormatting.DARK_GRAY));
    }

    /**
     * Until the knowledge catalog has been synchronized from the server only "pending" is shown,
     * even for an effect that would be active. After sync, an inactive effect shows "unavailable"
     * and an active one shows nothing.
     */
    private static void appendBookAvailability(ItemTooltipEvent event, boolean active) {
        if (!ClientKnowledgeCatalogState.synchronizedWithServer()) {
            event.getToolTip().add(Component
                    .translatable("tooltip.b7_survival.special_book.effect_pending")
                    .withStyle(ChatFormatting.DARK_GRAY));
        } else if (!active) {
            event.getToolTip().add(Component
                    .translatable("tooltip.b7_survival.special_book.effect_unavailable")
                    .withStyle(ChatFormatting.RED));
        }
    }

    /**
     * Shows the magazine's series, description, fixed read value and experience, then for a
     * present player the current points and the next recipe unlocks in that series.
     */
    private static void appendKnowledge(ItemTooltipEvent event, KnowledgeMagazineItem item) {
        event.getToolTip().add(Component.translatable("tooltip.b7_survival.knowledge.series",
                        Component.translatable(item.series().translationKey()))
                .withStyle(ChatFormatting.AQUA));
        event.getToolTip().add(Component
                .translatable(item.series().descriptionTranslationKey())
                .withStyle(ChatFormatting.GRAY));
        // The read value is the fixed number 100, the same cap used for points below.
        event.getToolTip().add(Component.translatable("tooltip.b7_survival.knowledge.read_value",
                        100)
                .withStyle(ChatFormatting.GRAY));
        appendPublicationExperience(event);

        Player player = event.getEntity();
        if (player != null) {
            // Points and tier are read per series, so each series has its own progress.
            int points = KnowledgeService.points(player, item.series());
            int tier = KnowledgeService.tier(player, item.series()).number();
            event.getToolTip().add(Component.translatable("tooltip.b7_survival.knowledge.current",
                            points, 100, tier)
                    .withStyle(ChatFormatting.AQUA));

            // At 100 or more points only the maximum line is shown, and the unlock lookup is
            // skipped.
            if (points >= 100) {
                event.getToolTip().add(Component.translatable("tooltip.b7_survival.knowledge.maximum")
                        .withStyle(ChatFormatting.GREEN));
                return;
            }
            // Gates come from client catalog state; before sync there is nothing reliable to list,
            // so only a pending note is shown.
            if (!ClientKnowledgeCatalogState.synchronizedWithServer()) {
                event.getToolTip().add(Component
                        .translatable("tooltip.b7_survival.knowledge.catalog_pending")
                        .withStyle(ChatFormatting.DARK_GRAY));
                return;
            }

            var series = item.series();
            List<KnowledgeRecipeGate> gates = ClientKnowledgeCatalogState.gates(series);
            // Empty means no gate in the catalog is still locked at these points. The key then
            // tells apart an empty catalog from one that is fully unlocked, and both receive the
            // gate count.
            List<KnowledgeRecipeGate> nextUnlocks = nextKnowledgeUnlocks(gates, points);
            if (nextUnlocks.isEmpty()) {
                event.getToolTip().add(Component
                        .translatable(gates.isEmpty()
                                ? "tooltip.b7_survival.knowledge.catalog_empty"
                                : "tooltip.b7_survival.knowledge.catalog_unlocked",
                                gates.size())
                        .withStyle(ChatFormatting.DARK_GRAY));
                return;
            }

            // The list is sorted by recipe id text, so the first element, and therefore the recipe
            // named, is stable between renders.
            KnowledgeRecipeGate next = nextUnlocks.getFirst();
            // The line shows required points, required tier number, and how many points are still
            // missing for the first gate.
            event.getToolTip().add(Component.translatable("tooltip.b7_survival.knowledge.next_unlock",
                            next.requiredPoints(),
                            next.requiredTier().number(),
                            next.missingPoints(points))
                    .withStyle(ChatFormatting.AQUA));
            Component firstResult = RecipeItemPresentation.outputName(
                    next, RecipeItemPresentation.output(next));
            // With several gates at the same requirement, the first recipe is named and the rest
            // are counted, so three gates show the first name plus "2".
            Component unlockResult = nextUnlocks.size() == 1
                    ? firstResult
                    : Component.translatable("tooltip.b7_survival.knowledge.next_recipes",
                            firstResult,
                            nextUnlocks.size() - 1);
            // The result is copied before styling so the component returned by
            // RecipeItemPresentation is not restyled in place.
            event.getToolTip().add(unlockResult.copy().withStyle(ChatFormatting.GRAY));
            event.getToolTip().add(Component
                    .translatable("tooltip.b7_survival.knowledge.recipe_requirements")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    /**
     * Returns every gate that sits at the lowest requirement still locked at the given points. For
     * locked gates needing 40, 40 and 60, the minimum is 40 and both 40 gates are returned,
     * ordered by recipe id text. With no locked gate the minimum falls back to Integer.MAX_VALUE.
     */
    static List<KnowledgeRecipeGate> nextKnowledgeUnlocks(List<KnowledgeRecipeGate> gates, int points) {
        int nextRequirement = gates.stream()
                .filter(gate -> !gate.isUnlocked(points))
                .mapToInt(KnowledgeRecipeGate::requiredPoints)
                .min()
                .orElse(Integer.MAX_VALUE);
        // Matching is on requiredPoints alone, so every gate with the same requirement as the
        // lowest locked one is included in the returned list.
        return gates.stream()
                .filter(gate -> gate.requiredPoints() == nextRequirement)
                .sorted(Comparator.comparing(gate -> gate.recipeId().toString()))
                .toList();
    }

    /**
     * Shared by magazines and special books; the experience value is the fixed number 50 in both
     * keys.
     */
    private static void appendPublicationExperience(ItemTooltipEvent event) {
        Player player = event.getEntity();
        // A null player counts as neither creative nor spectator, so tooltips without a player
        // show the normal gold experience line.
        boolean creativeOrSpectator = player != null
                && (player.hasInfiniteMaterials() || player.isSpectator());
        event.getToolTip().add(Component.translatable(creativeOrSpectator
                        ? "tooltip.b7_survival.publication.creative_experience"
                        : "tooltip.b7_survival.publication.experience",
                        50)
                .withStyle(creativeOrSpectator ? ChatFormatting.DARK_GRAY : ChatFormatting.GOLD));
    }

    /**
     * Lists tier and mod slots, native armor values, durability, weight, climate, mobility and
     * extra stats, installed mods, and set bonus, but only for stacks with an armor data-map
     * profile and a humanoid armor slot.
     */
    private static void appendArmor(ItemTooltipEvent event, ItemStack stack) {
        ArmorProfile profile = stack.typeHolder().getData(DtcDataMaps.ARMOR);
        Equippable equippable = stack.get(DataComponents.EQUIPPABLE);
        if (profile == null || equippable == null
                || equippable.slot().getType() != EquipmentSlot.Type.HUMANOID_ARMOR) {
            return;
        }
        EquipmentSlot slot = equippable.slot();
        // A stack without attribute modifiers falls back to the empty set, so all three native
        // values below compute to 0.
        ItemAttributeModifiers attributes = stack.getOrDefault(
                DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
        // Each attribute is computed from base 0 for the item's own slot and clamped at 0, so
        // modifiers that net negative show as 0 rather than a negative armor value.
        float armor = (float) Math.max(0.0D, attributes.compute(Attributes.ARMOR, 0.0D, slot));
        float toughness = (float) Math.max(0.0D, attributes.compute(Attributes.ARMOR_TOUGHNESS, 0.0D, slot));
        float knockbackResistance = (float) Math.max(0.0D, attributes.compute(
                Attributes.KNOCKBACK_RESISTANCE, 0.0D, slot));
        // The tier falls back to the profile's default quality when the stack carries none, and
        // the same tier is passed to the set section as its preview level.
        int tierLevel = EquipmentTier.level(stack, profile.defaultQuality());
        ArmorModificationData modifications = stack.get(ModDataComponents.ARMOR_MODIFICATIONS.get());
        // Unresolved mods count toward used slots just like resolved ones, so an item with two
        // installed and one unresolved mod shows 3 used.
        int installedModCount = modifications == null
                ? 0 : modifications.installedMods().size() + modifications.unresolvedMods().size();
        int slotCapacity = EquipmentTier.armorModCapacity(stack, profile);

        event.getToolTip().add(Component.translatable("tooltip.b7_survival.armor.tier_slots",
                        tierLevel, installedModCount, slotCapacity)
                .withStyle(ChatFormatting.AQUA));

        event.getToolTip().add(Component.translatable("tooltip.b7_survival.armor.native",
                        decimal(armor), decimal(toughness), percent(knockbackResistance))
                .withStyle(ChatFormatting.AQUA));

        // Durability is skipped for unbreakable stacks (max damage 0). Remaining durability is
        // clamped at 0, so damage past the maximum never shows a negative value.
        if (stack.getMaxDamage() > 0) {
            event.getToolTip().add(Component.translatable("tooltip.b7_survival.armor.durability",
                            Math.max(0, stack.getMaxDamage() - stack.getDamageValue()), stack.getMaxDamage())
                    .withStyle(ChatFormatting.GRAY));
        }
        // The weight-class key is built from the enum constant name lowercased with the root
        // locale.
        event.getToolTip().add(Component.translatable("tooltip.b7_survival.armor.weight",
                        Component.translatable("tooltip.b7_survival.weight_class."
                                + profile.weightClass().name().toLowerCase(Locale.ROOT)),
                        decimal(profile.weight()))
                .withStyle(ChatFormatting.GRAY));
        event.getToolTip().add(Component.translatable("tooltip.b7_survival.armor.climate",
                        percent(profile.insulation()), percent(profile.cooling()),
                        percent(profile.wetnessProtection()), percent(profile.dryingRate()))
                .withStyle(ChatFormatting.GRAY));
        // Stamina burden and noise are negated before display, so a burden of 0.1 shows as "-10 %"
        // while a negative burden shows with a plus sign.
        event.getToolTip().add(Component.translatable("tooltip.b7_survival.armor.mobility",
                        signedPercent(-profile.staminaBurden()), signedPercent(-profile.noiseDelta()),
                        signedPercent(profile.movementMultiplier()))
                .withStyle(ChatFormatting.GRAY));
        event.getToolTip().add(Component.translatable("tooltip.b7_survival.armor.extra",
                        percent(profile.physicalProtection()), profile.pocketSlots())
                .withStyle(ChatFormatting.DARK_GRAY));

        // Resolved mods are listed before unresolved ones; both lists come from the same
        // modification data that was counted above.
        if (modifications != null) {
            for (String installed : modifications.installedMods()) {
                appendInstalledMod(event, installed, false);
            }
            for (String unresolved : modifications.unresolvedMods()) {
                appendInstalledMod(event, unresolved, true);
            }
        }
        // The set section runs for every armor item, even one without modifications.
        appendSet(event, stack, profile, tierLevel);
    }

    /**
     * Writes one line per installed mod. An id that does not parse, names no registered item, or
     * has no gear-mod data, as well as anything passed with unresolved set to true, shows as a red
     * line carrying the raw id.
     */
    private static void appendInstalledMod(
            ItemTooltipEvent event, String id, boolean unresolved) {
        Identifier identifier = Identifier.tryParse(id);
        Item modItem = identifier == null
                ? null
                : BuiltInRegistries.ITEM.getOptional(identifier).orElse(null);
        // The gear-mod profile is read from the registry holder of the item, so it reflects the
        // item type's data map rather than anything stored on the armor stack.
        GearModProfile mod = modItem == null
                ? null
                : BuiltInRegistries.ITEM.wrapAsHolder(modItem).getData(DtcDataMaps.GEAR_MOD);
        if (mod == null || unresolved) {
            event.getToolTip().add(Component
                    .translatable("tooltip.b7_survival.armor.mod_unresolved", id)
                    .withStyle(ChatFormatting.RED));
            return;
        }
        // The name comes from a default instance of the mod item, so any name set on the original
        // mod stack does not appear here.
        Component installedName = modItem.getName(modItem.getDefaultInstance());
        Component modEffect = Component.translatable(GearModEffectLabels.translationKey(mod));
        // Magnitude goes through formatMagnitude, the same formatting the gear mod's own tooltip
        // uses, so both show the same value.
        event.getToolTip().add(Component.translatable("tooltip.b7_survival.armor.mod_installed",
                        installedName, modEffect,
                        formatMagnitude(mod.kind(), mod.magnitude()))
                .withStyle(ChatFormatting.DARK_AQUA));
    }

    /**
     * Shows set progress and bonus values based on the local player's worn armor, not on where the
     * hovered stack is stored.
     */
    private static void appendSet(
            ItemTooltipEvent event, ItemStack stack, ArmorProfile profile, int tierLevel) {
        // No set id or a bonus that is not present gives a single "no set" line and stops.
        if (profile.setId().isEmpty() || !profile.setBonus().present()) {
            event.getToolTip().add(Component.translatable("tooltip.b7_survival.armor.no_set")
                    .withStyle(ChatFormatting.DARK_GRAY));
            return;
        }
        // Evaluation uses what the local player wears, so hovering a set piece in a chest still
        // counts only the worn pieces.
        ArmorSetBonusRuntime.Result result = ArmorSetBonusRuntime.evaluate(
                profile.setId(), profile.setBonus(), locallyEquippedArmor());
        // The set name key uses the text after the first colon, so "mod:ranger" gives
        // "set.b7_survival.ranger"; an id without a colon gives indexOf -1, substring from 0, and
        // uses the whole id.
        Component setName = Component.translatable("set.b7_survival."
                + profile.setId().substring(profile.setId().indexOf(':') + 1));
        // Progress is shown as pieces present over the number of required slots in the bonus
        // definition.
        int requiredSlots = profile.setBonus().requiredSlots().size();
        event.getToolTip().add(Component.translatable("tooltip.b7_survival.armor.set_progress",
                        setName, result.presentPieces(), requiredSlots)
                .withStyle(result.active() ? ChatFormatting.GREEN : ChatFormatting.GRAY));
        // An active set shows the tier reported by the evaluation; otherwise the hovered item's
        // own tier is used to preview the bonus.
        int displayedTier = result.tier().map(EquipmentQuality::level).orElse(tierLevel);
        event.getToolTip().add(Component.translatable(result.active()
                        ? "tooltip.b7_survival.armor.set_active"
                        : "tooltip.b7_survival.armor.set_preview", displayedTier)
                .withStyle(result.active() ? ChatFormatting.GREEN : ChatFormatting.DARK_GRAY));
        // The values shown are the bonus scaled to the displayed tier, converted back through
        // EquipmentQuality.fromLevel.
        appendSetValues(event, profile.setBonus().atTier(EquipmentQuality.fromLevel(displayedTier)));
    }

    /**
     * Collects the four worn armor stacks of the local player keyed by OuterEquipmentSlot.
     */
    private static Map<OuterEquipmentSlot, ItemStack> locallyEquippedArmor() {
        EnumMap<OuterEquipmentSlot, ItemStack> armor = new EnumMap<>(OuterEquipmentSlot.class);
        LocalPlayer player = Minecraft.getInstance().player;
        // With no local player, such as outside a world, an empty map is returned and the set
        // evaluation sees nothing worn.
        if (player == null) {
            return armor;
        }
        // Only the four humanoid armor slots are mapped; any other equipment slot is never passed
        // to the evaluation.
        armor.put(OuterEquipmentSlot.HEAD, player.getItemBySlot(EquipmentSlot.HEAD));
        armor.put(OuterEquipmentSlot.CHEST, player.getItemBySlot(EquipmentSlot.CHEST));
        armor.put(OuterEquipmentSlot.LEGS, player.getItemBySlot(EquipmentSlot.LEGS));
        armor.put(OuterEquipmentSlot.FEET, player.getItemBySlot(EquipmentSlot.FEET));
        return armor;
    }

    /**
     * Passes each of the nine set bonus fields to appendSetValue in a fixed order, which is also
     * the order of lines in the tooltip.
     */
    private static void appendSetValues(
            ItemTooltipEvent event, ArmorSetBonus.Values values) {
        appendSetValue(event, "physical", values.physicalProtection());
        appendSetValue(event, "heat", values.heatProtection());
        appendSetValue(event, "cold", values.coldProtection());
        appendSetValue(event, "wetness", values.wetnessProtection());
        appendSetValue(event, "drying", values.dryingRate());
        appendSetValue(event, "stamina", values.staminaEfficiency());
        appendSetValue(event, "movement", values.movementMultiplier());
        appendSetValue(event, "noise", values.noiseReduction());
        appendSetValue(event, "fall", values.fallProtection());
    }

    /**
     * Writes one set bonus line per non-zero field.
     */
    private static void appendSetValue(ItemTooltipEvent event, String key, float value) {
        // Zero fields are skipped, so a bonus that only changes movement shows a single line.
        if (value == 0.0F) {
            return;
        }
        event.getToolTip().add(Component.translatable(
                "tooltip.b7_survival.armor.set_bonus." + key, signedPercent(value))
                .withStyle(ChatFormatting.DARK_GREEN));
    }

    /**
     * Shows the badge's hazard, biome and inventory rules, the synchronized hazard profile, and
     * whether the local badge state protects against this hazard.
     */
    private static void appendBadge(ItemTooltipEvent event, BadgeItem item) {
        BadgeType type = item.badgeType();
        // The hazard name reuses the HUD translation key built from the lowercased badge type
        // name.
        event.getToolTip().add(Component.translatable("tooltip.b7_survival.badge.hazard",
                        Component.translatable("hud.b7_survival.hazard."
                                + type.name().toLowerCase(Locale.ROOT)))
                .withStyle(ChatFormatting.AQUA));
        event.getToolTip().add(Component.translatable("tooltip.b7_survival.badge.biome", type.biomeId())
                .withStyle(ChatFormatting.GRAY));
        event.getToolTip().add(Component.translatable("tooltip.b7_survival.badge.inventory_rule")
                .withStyle(ChatFormatting.DARK_GRAY));
        event.getToolTip().add(Component.translatable("tooltip.b7_survival.badge.item_rule")
                .withStyle(ChatFormatting.DARK_GRAY));
        // The hazard profile comes from server-synchronized client state; an empty result can mean
        // either that sync has not arrived or that the hazard has no profile.
        Optional<HazardProfileSyncPayload.Entry> synchronizedProfile = ClientHazardProfileState.profile(type);
        if (synchronizedProfile.isPresent()) {
            HazardProfileSyncPayload.Entry profile = synchronizedProfile.orElseThrow();
            event.getToolTip().add(Component.translatable(
                            "tooltip.b7_survival.badge.profile.warning",
                            profile.warningTicks())
                    .withStyle(ChatFormatting.GRAY));
            // The three rates are cast to float before formatting, so they show at most two
            // fraction digits like every other decimal.
            event.getToolTip().add(Component.translatable(
                            "tooltip.b7_survival.badge.profile.rates",
                            decimal((float) profile.exposurePerTick()),
                            decimal((float) profile.protectedDecayPerTick()),
                            decimal((float) profile.maximumExposure()))
                    .withStyle(ChatFormatting.GRAY));
        } else {
            // Sync status decides the wording when no profile is present: after sync the hazard is
            // reported as disabled, before it as pending.
            String profileKey = ClientHazardProfileState.synchronizedWithServer()
                    ? "tooltip.b7_survival.badge.profile.disabled"
                    : "tooltip.b7_survival.badge.profile.pending";
            event.getToolTip().add(Component.translatable(profileKey)
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
        // A null view means the badge state has not been received yet, so a pending line replaces
        // the protected/unprotected line.
        ClientBadgeState.View view = ClientBadgeState.view();
        if (view == null) {
            event.getToolTip().add(Component.translatable("tooltip.b7_survival.badge.status.pending")
                    .withStyle(ChatFormatting.DARK_GRAY));
        } else {
            // Protection is read from the badge set in the view, green when this badge type is
            // held and red otherwise.
            boolean owned = view.badges().has(type);
            event.getToolTip().add(Component.translatable(owned
                            ? "tooltip.b7_survival.badge.status.protected"
                            : "tooltip.b7_survival.badge.status.unprotected")
                    .withStyle(owned ? ChatFormatting.GREEN : ChatFormatting.RED));
        }
    }

    /**
     * Shows a gear mod's summary, effect and magnitude, non-zero stat deltas, allowed slots, stack
     * limit, exclusion group, weight change and a closing note.
     */
    private static void appendGearMod(ItemTooltipEvent event, ItemStack stack) {
        // The summary key uses only the registry path, so two mods with the same path in different
        // namespaces share one translation.
        Identifier id = BuiltInRegistries.ITEM.getKey(stack.getItem());
        event.getToolTip().add(Component
                .translatable("tooltip.b7_survival.gear_mod.summary." + id.getPath())
                .withStyle(ChatFormatting.GRAY));
        // Without a gear-mod data-map entry only the summary and a red "profile unavailable" line
        // are shown.
        GearModProfile profile = stack.typeHolder().getData(DtcDataMaps.GEAR_MOD);
        if (profile == null) {
            event.getToolTip().add(Component.translatable("tooltip.b7_survival.profile_unavailable")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        Component effect = Component.translatable(GearModEffectLabels.translationKey(profile));
        event.getToolTip().add(Component.translatable("tooltip.b7_survival.gear_mod.effect",
                effect, formatMagnitude(profile.kind(), profile.magnitude()))
                .withStyle(ChatFormatting.AQUA));
        // Every delta is passed with decimalValue false, so all are shown as signed percentages
        // and zero deltas are skipped.
        appendDelta(event, "physical", profile.physicalDelta(), false);
        appendDelta(event, "heat", profile.heatDelta(), false);
        appendDelta(event, "cold", profile.coldDelta(), false);
        appendDelta(event, "wetness", profile.wetnessDelta(), false);
        appendDelta(event, "drying", profile.dryingDelta(), false);
        appendDelta(event, "stamina", profile.staminaDelta(), false);
        appendDelta(event, "noise", profile.noiseDelta(), false);
        appendDelta(event, "fall", profile.fallDelta(), false);
        // Allowed slots are joined into one line as translated names separated by commas.
        event.getToolTip().add(Component.translatable("tooltip.b7_survival.gear_mod.slots",
                translatedList("tooltip.b7_survival.slot.", profile.allowedSlots()))
                .withStyle(ChatFormatting.DARK_GRAY));
        event.getToolTip().add(Component.translatable("tooltip.b7_survival.gear_mod.stack_limit",
                profile.stackLimit())
                .withStyle(ChatFormatting.DARK_GRAY));
        // A blank exclusion group adds no line; otherwise its key is built from the group name.
        if (!profile.exclusionGroup().isBlank()) {
            event.getToolTip().add(Component.translatable("tooltip.b7_survival.gear_mod.incompatible",
                    Component.translatable("tooltip.b7_survival.gear_mod.exclusion."
                            + profile.exclusionGroup()))
                    .withStyle(ChatFormatting.RED));
        }
        // Weight change is shown as a signed plain number, and only when it is non-zero.
        if (profile.weightDelta() != 0.0F) {
            event.getToolTip().add(Component.translatable("tooltip.b7_survival.gear_mod.weight",
                    signedDecimal(profile.weightDelta()))
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
        event.getToolTip().add(Component.translatable("tooltip.b7_survival.gear_mod.no_hazard_unlock")
                .withStyle(ChatFormatting.DARK_GRAY));
    }

    /**
     * Writes one coloured line per non-zero stat change: red for negative values and dark aqua for
     * positive ones.
     */
    private static void appendDelta(
            ItemTooltipEvent event, String name, float value, boolean decimalValue) {
        if (value == 0.0F) {
            return;
        }
        // decimalValue picks a signed plain number over a signed percentage, so 0.05 becomes
        // "+0.05" or "+5 %".
        String formatted = decimalValue ? signedDecimal(value) : signedPercent(value);
        event.getToolTip().add(Component.translatable(
                "tooltip.b7_survival.gear_mod.delta." + name, formatted)
                .withStyle(value < 0.0F ? ChatFormatting.RED : ChatFormatting.DARK_AQUA));
    }

    /**
     * Joins translated entries with ", "; each entry's key is prefix plus value, and an empty list
     * gives an empty component.
     */
    private static Component translatedList(String prefix, List<String> values) {
        MutableComponent list = Component.empty();
        for (int index = 0; index < values.size(); index++) {
            // The separator is added before every entry but the first, so three values give "a, b,
            // c" with no trailing comma.
            if (index > 0) {
                list.append(Component.literal(", "));
            }
            list.append(Component.translatable(prefix + values.get(index)));
        }
        return list;
    }

    /**
     * Formats a mod magnitude by kind: POCKETS 2 gives "+2", LIGHTWEIGHT 0.5 gives "−0.5 kg", and
     * every other kind gives a percentage, so 0.15 gives "15 %".
     */
    private static String formatMagnitude(GearModKind kind, float magnitude) {
        if (kind == GearModKind.POCKETS) {
            return "+" + decimal(magnitude);
        }
        if (kind == GearModKind.LIGHTWEIGHT) {
            return "−" + decimal(magnitude) + " kg";
        }
        return percent(magnitude);
    }

    /**
     * Treats the input as a fraction: 0.125 becomes "12.5 %", with a space before the percent
     * sign.
     */
    private static String percent(float fraction) {
        return decimal(fraction * 100.0F) + " %";
    }

    /**
     * Only positive values get an explicit plus; negatives carry the minus from the number format,
     * and zero has no sign.
     */
    private static String signedDecimal(float value) {
        return (value > 0.0F ? "+" : "") + decimal(value);
    }

    /**
     * Same sign rule as signedDecimal applied to a percentage, so -0.1 gives "-10 %" and 0 gives
     * "0 %".
     */
    private static String signedPercent(float fraction) {
        return (fraction > 0.0F ? "+" : "") + percent(fraction);
    }

    /**
     * Formats with the game's selected language rather than the system locale, so the decimal
     * separator follows the game's language setting.
     */
    private static String decimal(float value) {
        // A new NumberFormat is created on every call and is never shared between calls.
        NumberFormat format = NumberFormat.getNumberInstance(
                Minecraft.getInstance().getLanguageManager().getJavaLocale());
        // Between zero and two fraction digits, so 2.0 shows as "2", 1.5 as "1.5" and 0.333 as
        // "0.33"; the locale's grouping also applies to large values.
        format.setMinimumFractionDigits(0);
        format.setMaximumFractionDigits(2);
        return format.format(value);
    }
}
