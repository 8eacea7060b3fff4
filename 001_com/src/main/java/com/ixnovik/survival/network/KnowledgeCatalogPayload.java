/*
 * Sends a snapshot of knowledge recipe gates, plus the ids of active special-book effects, tagged
 * with a generation number. `from` builds the snapshot from `KnowledgeRecipeGate` objects and from
 * `SpecialBookRuntimeStatus`. The stream codec writes the generation, then each gate with its
 * nested material alternatives, then the effect ids, and `decode` reads the same fields in the
 * same order. Every count is checked against its cap before anything is allocated. Both the record
 * constructor and the `Entry` constructor re-validate whatever `decode` builds, so a malformed
 * packet fails with an `IllegalArgumentException` while it is being read.
 */
package com.ixnovik.survival.network;

import com.ixnovik.survival.DtcSurvivalMod;
import com.ixnovik.survival.knowledge.KnowledgeMaterialRequirement;
import com.ixnovik.survival.knowledge.KnowledgeRecipeGate;
import com.ixnovik.survival.knowledge.KnowledgeSeries;
import com.ixnovik.survival.knowledge.KnowledgeTier;
import com.ixnovik.survival.specialbook.SpecialBookEffectKind;
import com.ixnovik.survival.specialbook.SpecialBookRuntimeStatus;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record KnowledgeCatalogPayload(
    long generation,
    List<Entry> gates,
    List<String> activeSpecialBookEffects
) implements CustomPacketPayload {
    public static final String VERSION = "4";
    /**
     * Caps the gate count in both `decode` and the canonical constructor, so a payload that the
     * constructor accepts can always be read back.
     */
    public static final int MAX_GATES = 512;
    /**
     * Caps the effect-id count, in the same two places as `MAX_GATES`.
     */
    public static final int MAX_ACTIVE_SPECIAL_BOOK_EFFECTS = 144;

    public static final CustomPacketPayload.Type<KnowledgeCatalogPayload> TYPE =
        new CustomPacketPayload.Type<>(DtcSurvivalMod.id("knowledge_catalog"));

    public static final StreamCodec<RegistryFriendlyByteBuf, KnowledgeCatalogPayload> STREAM_CODEC =
        new StreamCodec<>() {
            @Override
            public KnowledgeCatalogPayload decode(RegistryFriendlyByteBuf buf) {
                // A negative generation is not rejected here; the canonical constructor rejects it
                // when `decode` builds the payload.
                var generation = buf.readVarLong();
                var count = buf.readVarInt();
                // The count is checked before it sizes the `ArrayList`, so a forged count cannot
                // force a huge allocation.
                if (count < 0 || count > MAX_GATES) {
                    throw new IllegalArgumentException("invalid knowledge gate count");
                }
                var gates = new ArrayList<Entry>(count);
                for (var index = 0; index < count; index++) {
                    // Fields are read in exactly the order `encode` writes them. `requiredPoints`
                    // travels right after the tier, even though `Entry` takes it as its last
                    // argument.
                    var recipeId = buf.readIdentifier();
                    var seriesId = buf.readUtf(32);
                    var tier = buf.readVarInt();
                    var requiredPoints = buf.readVarInt();
                    var resultItemId = buf.readIdentifier();
                    var modelId = buf.readIdentifier();
                    var stationKey = buf.readUtf(128);
                    var materialCount = buf.readVarInt();
                    // This allows 0 to 32 materials, the same limit `Entry` enforces, so an empty
                    // material list is valid.
                    if (materialCount < 0
                        || materialCount > 32) {
                        throw new IllegalArgumentException("invalid knowledge material count");
                    }
                    var materials =
                        new ArrayList<KnowledgeMaterialRequirement>(materialCount);
                    for (var materialIndex = 0; materialIndex < materialCount; materialIndex++) {
                        // Each material needs between 1 and 16 alternative strings, so a material
                        // with zero alternatives is rejected.
                        var alternatives = buf.readVarInt();
                        if (
                            alternatives < 1
                            || alternatives > 16
                        ) {
                            throw new IllegalArgumentException(
                                "invalid knowledge material alternatives"
                            );
                        }
                        var values =
                            new ArrayList<String>(alternatives);
                        for (
                            var alternative = 0;
                            alternative < alternatives;
                            alternative++
                        ) {
                            values.add(
                                buf.readUtf(128)
                            );
                        }
                        // The item count for a material comes after its alternatives on the wire,
                        // which matches `encode`.
                        materials.add(
                            new KnowledgeMaterialRequirement(values, buf.readVarInt())
                        );
                    }
                    // The `Entry` constructor checks the series, tier, points and station key
                    // again here.
                    gates.add(new Entry(
                        recipeId,
                        seriesId,
                        tier,
                        resultItemId,
                        modelId,
                        stationKey,
                        materials,
                        requiredPoints
                    ));
                }
                // The effect list follows the last gate, and its count is bounded the same way.
                var activeCount = buf.readVarInt();
                if (activeCount < 0 || activeCount > MAX_ACTIVE_SPECIAL_BOOK_EFFECTS) {
                    throw new IllegalArgumentException(
                        "invalid active special-book effect count"
                    );
                }
                var effects = new ArrayList<String>(activeCount);
                for (var index = 0; index < activeCount; index++) {
                    effects.add(buf.readUtf(64));
                }
                // The canonical constructor rejects duplicate recipe ids and effect ids that are
                // unknown or repeated.
                return new KnowledgeCatalogPayload(generation, gates, effects);
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buf, KnowledgeCatalogPayload payload) {
                // The length limits passed to `writeUtf` below equal the ones `decode` passes to
                // `readUtf`.
                buf.writeVarLong(payload.generation());
                buf.writeVarInt(payload.gates().size());
                for (var gate : payload.gates()) {
                    buf.writeIdentifier(gate.recipeId());
                    buf.writeUtf(gate.seriesId(), 32);
                    buf.writeVarInt(gate.requiredTier());
                    buf.writeVarInt(gate.requiredPoints());
                    buf.writeIdentifier(gate.resultItemId());
                    buf.writeIdentifier(gate.modelId());
                    buf.writeUtf(gate.stationTranslationKey(), 128);
                    buf.writeVarInt(gate.materials().size());
                    for (var material : gate.materials()) {
                        // Material sizes are written without a check, so only `decode` enforces
                        // the range of 1 to 16 alternatives.
                        buf.writeVarInt(material.alternatives().size());
                        for (var alternative : material.alternatives()) {
                            buf.writeUtf(alternative, 128);
                        }
                        buf.writeVarInt(material.count());
                    }
                }
                buf.writeVarInt(payload.activeSpecialBookEffects().size());
                for (var effect : payload.activeSpecialBookEffects()) {
                    buf.writeUtf(effect, 64);
                }
            }
        };

    /**
     * The lists are copied first, so the checks apply to the stored lists, and later changes to
     * the caller's lists cannot affect this payload.
     */
    public KnowledgeCatalogPayload {
        gates = List.copyOf(gates);
        activeSpecialBookEffects = List.copyOf(activeSpecialBookEffects);
        if (
            generation < 0
            || gates.size() > MAX_GATES
            || activeSpecialBookEffects.size() > MAX_ACTIVE_SPECIAL_BOOK_EFFECTS
        ) {
            throw new IllegalArgumentException("invalid knowledge catalog snapshot");
        } else {
            // `HashSet.add` returns false for an id it already holds. For gates with recipe ids
            // `a`, `b`, `a`, the third gate throws.
            var recipeIds = new HashSet<Identifier>();
            for (var gate : gates) {
                if (!recipeIds.add(gate.recipeId())) {
                    throw new IllegalArgumentException("duplicate knowledge recipe gate");
                }
            }
            var effectIds = new HashSet<String>();
            // Each effect id must resolve through `SpecialBookEffectKind.byId` and appear only
            // once. For example, `["x","x"]` with a known `x` fails on the second `x`.
            for (var effect : activeSpecialBookEffects) {
                if (
                    SpecialBookEffectKind.byId(effect).isEmpty()
                    || !effectIds.add(effect)
                ) {
                    throw new IllegalArgumentException("invalid active special-book effect id");
                }
            }
        }
    }

    /**
     * This constructor builds a snapshot that has no active special-book effects.
     */
    public KnowledgeCatalogPayload(long generation, List<Entry> gates) {
        this(generation, gates, List.of());
    }

    /**
     * Converts each gate through `Entry.from`. The effect ids are whatever
     * `SpecialBookRuntimeStatus.activeIds()` returns at the moment of the call.
     */
    public static KnowledgeCatalogPayload from(long generation, List<KnowledgeRecipeGate> gates) {
        return new KnowledgeCatalogPayload(
            generation,
            gates.stream().map(Entry::from).toList(),
            SpecialBookRuntimeStatus.activeIds()
        );
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * The network form of one gate: the series is carried as its string id and the tier as its
     * number.
     */
    public record Entry(
        Identifier recipeId,
        String seriesId,
        int requiredTier,
        Identifier resultItemId,
        Identifier modelId,
        String stationTranslationKey,
        List<KnowledgeMaterialRequirement> materials,
        int requiredPoints
    ) {
        public Entry {
            if (KnowledgeSeries.byId(seriesId).isEmpty()) {
                throw new IllegalArgumentException("unknown knowledge series");
            } else {
                // The result is thrown away, so this call only matters if `fromNumber` rejects the
                // number.
                KnowledgeTier.fromNumber(requiredTier);
                // Points must lie in 0 to 100 inclusive.
                if (
                    requiredPoints < 0
                    || requiredPoints > 100
                ) {
                    throw new IllegalArgumentException("required knowledge points must be within 0..100");
                } else if (
                    stationTranslationKey.isBlank()
                    || stationTranslationKey.length() > 128
                ) {
                    throw new IllegalArgumentException("invalid knowledge station key");
                } else {
                    // The list is copied before its size is checked, and the cap of 32 matches
                    // `decode`.
                    materials = List.copyOf(materials);
                    if (materials.size() > 32) {
                        throw new IllegalArgumentException("too many knowledge materials");
                    }
                }
            }
        }

        /**
         * Defaults `requiredPoints` to the tier's `minimumPoints()`.
         */
        public Entry(
            Identifier recipeId,
            String seriesId,
            int requiredTier,
            Identifier resultItemId,
            Identifier modelId,
            String stationTranslationKey,
            List<KnowledgeMaterialRequirement> materials
        ) {
            this(
                recipeId,
                seriesId,
                requiredTier,
                resultItemId,
                modelId,
                stationTranslationKey,
                materials,
                KnowledgeTier.fromNumber(requiredTier).minimumPoints()
            );
        }

        /**
         * Reuses the result item id as the model id and starts with no materials.
         */
        public Entry(
            Identifier recipeId,
            String seriesId,
            int requiredTier,
            Identifier resultItemId,
            String stationTranslationKey
        ) {
            this(
                recipeId,
                seriesId,
                requiredTier,
                resultItemId,
                resultItemId,
                stationTranslationKey,
                List.of()
            );
        }

        /**
         * `orElseThrow` cannot fail here, because the constructor has already rejected unknown
         * series ids.
         */
        public KnowledgeSeries series() {
            return KnowledgeSeries.byId(seriesId).orElseThrow();
        }

        /**
         * `KnowledgeRecipeGate` takes the station key before the model id, which is the reverse of
         * `Entry`'s order.
         */
        public KnowledgeRecipeGate toGate() {
            return new KnowledgeRecipeGate(
                recipeId,
                series(),
                KnowledgeTier.fromNumber(requiredTier),
                resultItemId,
                stationTranslationKey,
                modelId,
                materials,
                requiredPoints
            );
        }

        /**
         * The inverse of `toGate`. It flattens the series and tier back to their id and number.
         */
        private static Entry from(KnowledgeRecipeGate gate) {
            return new Entry(
                gate.recipeId(),
                gate.series().id(),
                gate.requiredTier().number(),
                gate.resultItemId(),
                gate.modelId(),
                gate.stationTranslationKey(),
                gate.materials(),
                gate.requiredPoints()
            );
        }
    }
}
