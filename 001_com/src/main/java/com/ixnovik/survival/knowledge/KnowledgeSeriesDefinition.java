/*
 * Models one decoded knowledge series data file: a schema version, the series it fills, and its
 * recipe entries. CODEC reads the JSON, and the compact constructors enforce bounds that the field
 * codecs do not: schema version, recipe count, station text, material group count. gates() turns
 * each RecipeEntry into a KnowledgeRecipeGate for this series, resolving the tier number and
 * filling in the default model id and point threshold. The catalog then collects these gates
 * across all series.
 */
package com.ixnovik.survival.knowledge;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.util.ExtraCodecs;

/** One bounded data file worth of recipe gates. */
public record KnowledgeSeriesDefinition(
    int schemaVersion,
    KnowledgeSeries series,
    List<RecipeEntry> recipes
) {
    public static final int CURRENT_SCHEMA = 1;

    /**
     * A missing schema_version defaults to CURRENT_SCHEMA, and materials defaults to an empty
     * list; series and recipes are required.
     */
    public static final Codec<KnowledgeSeriesDefinition> CODEC = RecordCodecBuilder.create(instance -> instance.group(
        Codec.INT.optionalFieldOf("schema_version", CURRENT_SCHEMA)
            .forGetter(KnowledgeSeriesDefinition::schemaVersion),
        KnowledgeSeries.CODEC.fieldOf("series").forGetter(KnowledgeSeriesDefinition::series),
        RecipeEntry.CODEC.listOf().fieldOf("recipes").forGetter(KnowledgeSeriesDefinition::recipes)
    ).apply(instance, KnowledgeSeriesDefinition::new));

    public KnowledgeSeriesDefinition {
        // Any version other than 1, whether written in the file or passed by code, is rejected.
        if (schemaVersion != CURRENT_SCHEMA) {
            throw new IllegalArgumentException("unsupported knowledge series schema");
        }
        recipes = List.copyOf(recipes);
        // Each file must map between 1 and 128 recipes; the list is copied before counting, so a
        // null list fails in List.copyOf.
        if (recipes.isEmpty()) {
            throw new IllegalArgumentException("knowledge series must map at least one recipe");
        }
        if (recipes.size() > 128) {
            throw new IllegalArgumentException("too many recipes in one knowledge series");
        }
    }

    public List<KnowledgeRecipeGate> gates() {
        // Builds new gate objects on every call, all tagged with this definition's series.
        return recipes.stream().map(entry -> entry.toGate(series)).toList();
    }

    public record RecipeEntry(
        Identifier recipe,
        int tier,
        Identifier resultItem,
        String station,
        Optional<Identifier> modelId,
        List<KnowledgeMaterialRequirement> materials,
        Optional<Integer> requiredPoints
    ) {
        /**
         * Tier must be within 1..6 and required_points within 0..100 while decoding, and model_id
         * and required_points may be omitted.
         */
        public static final Codec<RecipeEntry> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Identifier.CODEC.fieldOf("recipe").forGetter(RecipeEntry::recipe),
            ExtraCodecs.intRange(1, 6).fieldOf("tier").forGetter(RecipeEntry::tier),
            Identifier.CODEC.fieldOf("result_item").forGetter(RecipeEntry::resultItem),
            Codec.STRING.fieldOf("station").forGetter(RecipeEntry::station),
            Identifier.CODEC.optionalFieldOf("model_id").forGetter(RecipeEntry::modelId),
            KnowledgeMaterialRequirement.CODEC.listOf().optionalFieldOf("materials", List.of())
                .forGetter(RecipeEntry::materials),
            ExtraCodecs.intRange(0, 100).optionalFieldOf("required_points")
                .forGetter(RecipeEntry::requiredPoints)
        ).apply(instance, RecipeEntry::new));

        public RecipeEntry {
            // These checks repeat the codec and gate rules so that entries built directly in code
            // meet the same bounds as decoded ones.
            if (station.isBlank() || station.length() > 128) {
                throw new IllegalArgumentException("invalid recipe station translation key");
            }
            // Absent values must be Optional.empty(), not null.
            modelId = Objects.requireNonNull(modelId, "modelId");
            requiredPoints = Objects.requireNonNull(requiredPoints, "requiredPoints");
            if (requiredPoints.isPresent() && (requiredPoints.get() < 0
                || requiredPoints.get() > 100)) {
                throw new IllegalArgumentException("required knowledge points must be within 0..100");
            }
            materials = List.copyOf(materials);
            // At most 32 material groups are allowed per recipe.
            if (materials.size() > 32) {
                throw new IllegalArgumentException("too many material groups");
            }
        }

        public RecipeEntry(
            Identifier recipe,
            int tier,
            Identifier resultItem,
            String station,
            Optional<Identifier> modelId,
            List<KnowledgeMaterialRequirement> materials
        ) {
            this(recipe, tier, resultItem, station, modelId, materials, Optional.empty());
        }

        public RecipeEntry(
            Identifier recipe,
            int tier,
            Identifier resultItem,
            String station
        ) {
            this(recipe, tier, resultItem, station, Optional.empty(), List.of());
        }

        KnowledgeRecipeGate toGate(KnowledgeSeries resolvedSeries) {
            // For example, with tier 3 and no required_points, the threshold is tier 3's
            // minimumPoints; with required_points 55, it is 55 at any tier. A missing model_id
            // falls back to the result item.
            return new KnowledgeRecipeGate(recipe, resolvedSeries, KnowledgeTier.fromNumber(tier),
                resultItem, station, modelId.orElse(resultItem), materials,
                requiredPoints.orElseGet(() -> KnowledgeTier.fromNumber(tier).minimumPoints()));
        }
    }
}
