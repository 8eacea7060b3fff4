/*
 * Builds the read-only view models that the special-book UI shows, combining the client player's
 * book data with the static series definitions. series walks every series in enum order and
 * creates one entry per volume plus a completion entry, then wraps them in a SeriesView. Text is
 * stored as translatable components and resolved only when read. Effect numbers are formatted
 * here: tick parameters become seconds and fraction parameters become percentages. The records
 * copy item stacks both in and out, and they enforce the rules of seven volumes, bands and the
 * completion flag when they are built.
 */
package com.ixnovik.survival.client;

import com.ixnovik.survival.registry.ModItems;
import com.ixnovik.survival.specialbook.SpecialBookData;
import com.ixnovik.survival.specialbook.SpecialBookDefinition;
import com.ixnovik.survival.specialbook.SpecialBookDefinitions;
import com.ixnovik.survival.specialbook.SpecialBookEffectParameter;
import com.ixnovik.survival.specialbook.SpecialBookEffectSpec;
import com.ixnovik.survival.specialbook.SpecialBookId;
import com.ixnovik.survival.specialbook.SpecialBookSeries;
import com.ixnovik.survival.specialbook.SpecialBookService;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

final class SpecialBookUiCatalog {
    private SpecialBookUiCatalog() {}

    /**
     * Returns 0 when there is no player; otherwise returns the revision counter from the player's
     * book data.
     */
    static long revision(Minecraft minecraft) {
        return minecraft.player == null ? 0L : SpecialBookService.data(minecraft.player).revision();
    }

    static List<SeriesView> series(Minecraft minecraft) {
        // Without a player, empty data is used, so the catalog still lists every series.
        SpecialBookData data = minecraft.player == null
                ? SpecialBookData.empty() : SpecialBookService.data(minecraft.player);
        // 18 and 7 are only initial capacities; more series or volumes just grow the lists.
        ArrayList<SeriesView> output = new ArrayList<>(18);
        for (SpecialBookSeries series : SpecialBookSeries.values()) {
            ArrayList<EntryView> volumes = new ArrayList<>(7);
            for (SpecialBookDefinition definition : SpecialBookDefinitions.series(series)) {
                SpecialBookId id = definition.id();
                // The band comes from the id and must be 1..7, or the EntryView constructor
                // throws. learned comes from the player data, integrated from client availability.
                volumes.add(new EntryView(id.band(), false,
                        new ItemStack(ModItems.SPECIAL_BOOKS.get(id).get()),
                        Component.translatable(definition.titleTranslationKey()),
                        Component.translatable(definition.flavorTranslationKey()),
                        Component.translatable(definition.abilityTranslationKey()),
                        Component.translatable(definition.effectTranslationKey()),
                        Component.translatable(definition.appliesToTranslationKey()),
                        Component.translatable(definition.requirementTranslationKey()),
                        Component.translatable(definition.timingTranslationKey()),
                        effectValues(definition.effectSpec()),
                        Component.translatable(ClientSpecialBookAvailability.status(definition).translationKey()),
                        data.has(id), ClientSpecialBookAvailability.active(definition)));
            }
            // The completion entry shows the first volume's cover.
            SpecialBookId completionId = new SpecialBookId(series, 1);
            // This one stack serves as the cover for both the completion entry and the series
            // view; each constructor takes its own copy.
            ItemStack cover = new ItemStack(ModItems.SPECIAL_BOOKS.get(completionId).get());
            var completion = SpecialBookDefinitions.completion(series);
            // Band 0 together with completion true is the only combination EntryView accepts for a
            // completion entry. Here learned means the whole series is complete.
            EntryView completionEntry = new EntryView(0, true, cover,
                    Component.translatable(completion.titleTranslationKey()),
                    Component.translatable(completion.flavorTranslationKey()),
                    Component.translatable(completion.abilityTranslationKey()),
                    Component.translatable(completion.effectTranslationKey()),
                    Component.translatable(completion.appliesToTranslationKey()),
                    Component.translatable(completion.requirementTranslationKey()),
                    Component.translatable(completion.timingTranslationKey()),
                    effectValues(completion.effectSpec()),
                    Component.translatable(ClientSpecialBookAvailability.status(completion).translationKey()),
                    data.complete(series), ClientSpecialBookAvailability.active(completion));
            // SeriesView throws unless exactly seven volumes were collected, and it clamps the
            // read count to 0..7.
            output.add(new SeriesView(series.id(), Component.translatable(series.translationKey()),
                    Component.translatable(series.descriptionTranslationKey()), cover,
                    data.count(series), volumes, completionEntry));
        }
        // The caller gets an unmodifiable list.
        return List.copyOf(output);
    }

    /**
     * An empty spec gives an empty component. Otherwise the headline is the channel's translation
     * with the contribution as its argument. Every other parameter follows, in the map's iteration
     * order, each preceded by " · ".
     */
    private static Component effectValues(Optional<SpecialBookEffectSpec> spec) {
        if (spec.isEmpty()) return Component.empty();
        SpecialBookEffectSpec effect = spec.orElseThrow();
        String contribution = compactNumber(effect.channel().displayValue(effect.contribution()));
        MutableComponent output = Component.translatable(effect.channel().translationKey(), contribution);
        for (var entry : effect.parameters().entrySet()) {
            // The contribution parameter is already shown in the headline.
            if (effect.channel().contributionParameter()
                    .orElse(SpecialBookEffectParameter.DISTANCE_BLOCKS) == entry.getKey()) continue;
            output.append(Component.literal(" · ")).append(Component.translatable(entry.getKey().translationKey(),
                    formattedParameter(entry.getKey(), entry.getValue())));
        }
        return output;
    }

    /**
     * Tick parameters are divided by 20: DURATION_TICKS 100 gives "5" and 30 gives "1.5". Fraction
     * parameters are multiplied by 100: DAMAGE_BONUS 0.25 gives "25". Any other parameter is shown
     * as stored.
     */
    private static Object formattedParameter(SpecialBookEffectParameter parameter, double value) {
        return switch (parameter) {
            case PREPARATION_TICKS, DURATION_TICKS, COOLDOWN_TICKS,
                    WINDOW_TICKS, TRIGGER_DELAY_TICKS ->
                    compactNumber(value / 20.0D);
            case CONDITIONAL_DAMAGE_BONUS, STAMINA_COST_REDUCTION, STAMINA_REFUND_FRACTION,
                    NOISE_REDUCTION, KILL_XP_BONUS, CROUCH_JUMP_REDUCTION,
                    ARMOR_PENALTY_REMOVAL, SUPPRESSOR_ADS_RELIEF, DAMAGE_BONUS, MAX_STAMINA_FRACTION,
                    REGEN_BONUS, KNOCKBACK_BONUS, KNOCKBACK_REDUCTION, DAMAGE_REDUCTION, MOVEMENT_BONUS,
                    DURABILITY_REDUCTION, PREPARATION_REDUCTION, HANDLING_REDUCTION,
                    RELOAD_REDUCTION, SPREAD_REDUCTION, RECOIL_REDUCTION, RECOIL_RECOVERY_REDUCTION,
                    AIM_FLINCH_REDUCTION, ALTERNATE_REDUCTION, RANGE_FRACTION, HEALTH_FRACTION,
                    AMMO_FRACTION, CHARGE_FRACTION, BLOCK_DAMAGE_BONUS, YIELD_CHANCE,
                    LOOT_QUANTITY_BONUS, HAZARD_DAMAGE_REDUCTION, ATTACK_SPEED_BONUS,
                    SNEAK_SPEED_BONUS, LOCKPICK_TIME_REDUCTION, LOCKPICK_BREAK_REDUCTION,
                    VEHICLE_DAMAGE_REDUCTION, TRADE_BONUS ->
                    compactNumber(value * 100.0D);
            default -> compactNumber(value);
        };
    }

    /**
     * Whole values print without a decimal part (5.0 gives "5"); all other values use
     * Double.toString (1.5 gives "1.5").
     */
    private static String compactNumber(double value) {
        return value == Math.rint(value) ? Long.toString(Math.round(value)) : Double.toString(value);
    }

    record SeriesView(String id, Component name, Component description, ItemStack cover,
                      int readCount, List<EntryView> volumes, EntryView completion) {
        /**
         * The cover is copied on the way in, and the volume list becomes an unmodifiable copy, so
         * later changes by the caller do not reach the view. The constructor throws unless there
         * are seven volumes and the completion entry is flagged as one. The read count is clamped,
         * so 9 becomes 7 and -1 becomes 0.
         */
        SeriesView(String id, Component name, Component description, ItemStack cover,
                   int readCount, List<EntryView> volumes, EntryView completion) {
            cover = cover.copy();
            volumes = List.copyOf(volumes);
            if (volumes.size() != 7) {
                throw new IllegalArgumentException("special series requires seven volumes");
            }
            if (!completion.completion()) throw new IllegalArgumentException("completion entry required");
            readCount = Math.max(0, Math.min(7, readCount));
            this.id = id;
            this.name = name;
            this.description = description;
            this.cover = cover;
            this.readCount = readCount;
            this.volumes = volumes;
            this.completion = completion;
        }

        /**
         * Each call returns a fresh copy, so callers cannot change the stored cover.
         */
        public ItemStack cover() {
            return cover.copy();
        }

        /**
         * Joins the id, name, description and every entry's title and ability with spaces.
         * Components are resolved through getString at call time, so the text follows the current
         * language.
         */
        String searchableText() {
            StringBuilder builder = new StringBuilder(id)
                    .append(' ').append(name.getString()).append(' ').append(description.getString());
            for (EntryView volume : volumes) volume.appendSearchText(builder);
            completion.appendSearchText(builder);
            return builder.toString();
        }
    }

    record EntryView(int band, boolean completion, ItemStack cover, Component title,
                     Component worldText, Component ability, Component effect,
                     Component appliesTo, Component prerequisite,
                     Component timing, Component serverValues, Component integrationStatus,
                     boolean learned, boolean integrated) {
        /**
         * A completion entry must have band 0, and a volume must have band 1..7; any other
         * combination throws. The cover is copied here and again in the accessor.
         */
        EntryView(int band, boolean completion, ItemStack cover, Component title,
                  Component worldText, Component ability, Component effect,
                  Component appliesTo, Component prerequisite, Component timing,
                  Component serverValues, Component integrationStatus,
                  boolean learned, boolean integrated) {
            cover = cover.copy();
            if (completion && band != 0) {
                throw new IllegalArgumentException("completion has no band number");
            }
            if (!completion && (band < 1 || band > 7)) {
                throw new IllegalArgumentException("band must be 1..7");
            }
            this.band = band;
            this.completion = completion;
            this.cover = cover;
            this.title = title;
            this.worldText = worldText;
            this.ability = ability;
            this.effect = effect;
            this.appliesTo = appliesTo;
            this.prerequisite = prerequisite;
            this.timing = timing;
            this.serverValues = serverValues;
            this.integrationStatus = integrationStatus;
            this.learned = learned;
            this.integrated = integrated;
        }

        public ItemStack cover() {
            return cover.copy();
        }

        /**
         * Only title and ability are searchable; other text fields do not take part.
         */
        private void appendSearchText(StringBuilder builder) {
            builder.append(' ').append(title.getString()).append(' ').append(ability.getString());
        }
    }
}
