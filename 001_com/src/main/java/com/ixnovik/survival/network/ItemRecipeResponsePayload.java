/*
 * Returns one page of recipe lookup results: the request id, the page index, the total match
 * count, an incomplete flag, a status, and up to PAGE_SIZE entries. Each entry names a recipe, its
 * display, and the materials it needs with counts. Decode bounds the entry and material counts
 * before allocating. The constructor then checks that the entries fit the stated page of
 * totalMatches and that only READY responses carry results, so a malformed packet fails during
 * decode.
 */
package com.ixnovik.survival.network;

import com.ixnovik.survival.DtcSurvivalMod;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.crafting.display.RecipeDisplayEntry;
import net.minecraft.world.item.crafting.display.SlotDisplay;

public record ItemRecipeResponsePayload(
    int requestId,
    int page,
    int totalMatches,
    boolean incomplete,
    Status status,
    List<Entry> entries
) implements CustomPacketPayload {
    /**
     * Page p covers matches p*8 through p*8+7. Page 2, for example, starts at match 16.
     */
    public static final int PAGE_SIZE = 8;
    /**
     * Caps totalMatches and also a single material's count.
     */
    public static final int MAX_MATCHES = 4_096;
    /**
     * Caps the materials in one entry. decode and the Entry constructor both enforce it.
     */
    public static final int MAX_MATERIALS = 64;

    public static final Type<ItemRecipeResponsePayload> TYPE = new Type<>(
        DtcSurvivalMod.id("item_recipe_response")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, ItemRecipeResponsePayload> STREAM_CODEC =
        new StreamCodec<>() {
            @Override
            public ItemRecipeResponsePayload decode(RegistryFriendlyByteBuf buffer) {
                int requestId = buffer.readVarInt();
                int page = buffer.readVarInt();
                int totalMatches = buffer.readVarInt();
                boolean incomplete = buffer.readBoolean();
                // An unknown status id throws and ends decoding.
                Status status = Status.fromWireId(buffer.readVarInt());
                // A count above 8 is rejected before it sizes the list, so the wire cannot force a
                // large allocation.
                int entryCount = bounded(buffer.readVarInt(), PAGE_SIZE);
                List<Entry> entries = new ArrayList<>(entryCount);
                for (int index = 0; index < entryCount; index++) {
                    Identifier recipeId = buffer.readIdentifier();
                    RecipeDisplayEntry display = RecipeDisplayEntry.STREAM_CODEC.decode(buffer);
                    // The same check with a limit of 64 materials per entry.
                    int materialCount = bounded(buffer.readVarInt(), MAX_MATERIALS);
                    List<Material> materials = new ArrayList<>(materialCount);
                    for (int materialIndex = 0; materialIndex < materialCount; materialIndex++) {
                        materials.add(new Material(
                            SlotDisplay.STREAM_CODEC.decode(buffer),
                            buffer.readVarInt()
                        ));
                    }
                    entries.add(new Entry(recipeId, display, materials));
                }
                return new ItemRecipeResponsePayload(
                    requestId,
                    page,
                    totalMatches,
                    incomplete,
                    status,
                    entries
                );
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buffer, ItemRecipeResponsePayload payload) {
                buffer.writeVarInt(payload.requestId());
                buffer.writeVarInt(payload.page());
                buffer.writeVarInt(payload.totalMatches());
                buffer.writeBoolean(payload.incomplete());
                // The status travels as its explicit wireId rather than its ordinal.
                buffer.writeVarInt(payload.status().wireId());
                buffer.writeVarInt(payload.entries().size());
                for (Entry entry : payload.entries()) {
                    buffer.writeIdentifier(entry.recipeId());
                    RecipeDisplayEntry.STREAM_CODEC.encode(buffer, entry.display());
                    buffer.writeVarInt(entry.materials().size());
                    for (Material material : entry.materials()) {
                        SlotDisplay.STREAM_CODEC.encode(buffer, material.ingredient());
                        buffer.writeVarInt(material.count());
                    }
                }
            }
        };

    public ItemRecipeResponsePayload {
        Objects.requireNonNull(status, "status");
        // The copy makes the list immutable, and List.copyOf throws on a null element.
        entries = List.copyOf(entries);
        if (requestId < 0
            || page < 0
            || page > ItemRecipeRequestPayload.MAX_PAGE
            || totalMatches < 0
            || totalMatches > MAX_MATCHES
            || entries.size() > PAGE_SIZE
            || entries.size() > Math.max(0, totalMatches - page * PAGE_SIZE)
            || (status != Status.READY && !(entries.isEmpty() && totalMatches == 0))) {
            throw new IllegalArgumentException("invalid item recipe response");
        }
    }

    /**
     * Returns the value unchanged when it lies in 0 to maximum and throws otherwise. decode uses
     * it on every count it reads.
     */
    private static int bounded(int value, int maximum) {
        if (value < 0 || value > maximum) {
            throw new IllegalArgumentException("invalid recipe page size");
        }
        return value;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public enum Status {
        READY(0),
        THROTTLED(1),
        UNAVAILABLE(2);

        private final int wireId;

        Status(int wireId) {
            this.wireId = wireId;
        }

        public int wireId() {
            return wireId;
        }

        /**
         * The explicit switch keeps each wire id fixed whatever the declaration order is. Any
         * value other than 0, 1 or 2 throws.
         */
        public static Status fromWireId(int value) {
            return switch (value) {
                case 0 -> READY;
                case 1 -> THROTTLED;
                case 2 -> UNAVAILABLE;
                default -> throw new IllegalArgumentException("unknown recipe lookup status");
            };
        }
    }

    public record Entry(
        Identifier recipeId,
        RecipeDisplayEntry display,
        List<Material> materials
    ) {
        public Entry {
            Objects.requireNonNull(recipeId, "recipeId");
            Objects.requireNonNull(display, "display");
            // The limit is checked here too, so entries built outside decode obey the same
            // 64-material cap.
            materials = List.copyOf(materials);
            if (materials.size() > MAX_MATERIALS) {
                throw new IllegalArgumentException("too many recipe materials");
            }
        }
    }

    public record Material(SlotDisplay ingredient, int count) {
        public Material {
            Objects.requireNonNull(ingredient, "ingredient");
            // A material needs at least 1 and at most MAX_MATCHES (4,096), so a count of 0 throws.
            if (count < 1 || count > MAX_MATCHES) {
                throw new IllegalArgumentException("invalid recipe material count");
            }
        }
    }
}
