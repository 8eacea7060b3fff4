// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.item.crafting.display;

import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.context.ContextMap;
import net.minecraft.world.entity.player.StackedItemContents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeBookCategory;

public record RecipeDisplayEntry(RecipeDisplayId id, RecipeDisplay display, OptionalInt group,
                                 RecipeBookCategory category, Optional<List<Ingredient>> craftingRequirements) {
    /** The id, the display, the group, then the crafting requirements; the category stays on the server. */
    public static final StreamCodec<RegistryFriendlyByteBuf, RecipeDisplayEntry> STREAM_CODEC = StreamCodec.of(
            (buf, entry) -> {
                buf.writeVarInt(entry.id().index());
                RecipeDisplay.STREAM_CODEC.encode(buf, entry.display());
                buf.writeVarInt(entry.group().isPresent() ? entry.group().getAsInt() + 1 : 0);
                buf.writeVarInt(entry.craftingRequirements().map(list -> list.size() + 1).orElse(0));
                entry.craftingRequirements().ifPresent(list -> list.forEach(i -> Ingredient.CONTENTS_STREAM_CODEC.encode(buf, i)));
            },
            buf -> {
                RecipeDisplayId id = new RecipeDisplayId(buf.readVarInt());
                RecipeDisplay display = RecipeDisplay.STREAM_CODEC.decode(buf);
                int group = buf.readVarInt();
                int requirements = buf.readVarInt();
                Optional<List<Ingredient>> craftingRequirements = Optional.empty();
                if (requirements > 0) {
                    List<Ingredient> list = new java.util.ArrayList<>();
                    for (int i = 1; i < requirements; i++) list.add(Ingredient.CONTENTS_STREAM_CODEC.decode(buf));
                    craftingRequirements = Optional.of(list);
                }
                return new RecipeDisplayEntry(id, display, group > 0 ? OptionalInt.of(group - 1) : OptionalInt.empty(), null, craftingRequirements);
            });

    public List<ItemStack> resultItems(ContextMap context) {
        return display.resultItems(context);
    }

    /**
     * Always false here, while the game checks the player's stacked items against the crafting
     * requirements when they are present.
     */
    public boolean canCraft(StackedItemContents contents) {
        return false;
    }
}
