// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.item.crafting.display;

import java.util.List;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.context.ContextMap;
import net.minecraft.world.item.ItemStack;

/**
 * Displays are sent with a fixed kind number here, unlike the game, which writes each display
 * type's id from the recipe display registry and dispatches on it, so the bytes written here
 * differ from the game's.
 */
public interface RecipeDisplay {
    /** A kind byte, then the display's slots and values. */
    StreamCodec<RegistryFriendlyByteBuf, RecipeDisplay> STREAM_CODEC = StreamCodec.of(RecipeDisplay::write, RecipeDisplay::read);

    SlotDisplay result();

    SlotDisplay craftingStation();

    default List<ItemStack> resultItems(ContextMap context) {
        return result().resolveForStacks(context);
    }

    private static void write(RegistryFriendlyByteBuf buf, RecipeDisplay display) {
        StreamCodec<RegistryFriendlyByteBuf, SlotDisplay> slot = SlotDisplay.STREAM_CODEC;
        switch (display) {
            case ShapedCraftingRecipeDisplay shaped -> {
                buf.writeVarInt(0);
                buf.writeVarInt(shaped.width());
                buf.writeVarInt(shaped.height());
                writeList(buf, shaped.ingredients());
            }
            case ShapelessCraftingRecipeDisplay shapeless -> {
                buf.writeVarInt(1);
                writeList(buf, shapeless.ingredients());
            }
            case FurnaceRecipeDisplay furnace -> {
                buf.writeVarInt(2);
                slot.encode(buf, furnace.ingredient());
                slot.encode(buf, furnace.fuel());
                buf.writeVarInt(furnace.duration());
                buf.writeFloat(furnace.experience());
            }
            case StonecutterRecipeDisplay stonecutter -> {
                buf.writeVarInt(3);
                slot.encode(buf, stonecutter.input());
            }
            case SmithingRecipeDisplay smithing -> {
                buf.writeVarInt(4);
                slot.encode(buf, smithing.template());
                slot.encode(buf, smithing.base());
                slot.encode(buf, smithing.addition());
            }
            default -> throw new IllegalArgumentException("Unknown recipe display: " + display);
        }
        slot.encode(buf, display.result());
        slot.encode(buf, display.craftingStation());
    }

    private static RecipeDisplay read(RegistryFriendlyByteBuf buf) {
        StreamCodec<RegistryFriendlyByteBuf, SlotDisplay> slot = SlotDisplay.STREAM_CODEC;
        return switch (buf.readVarInt()) {
            case 0 -> {
                int width = buf.readVarInt();
                int height = buf.readVarInt();
                List<SlotDisplay> ingredients = readList(buf);
                yield new ShapedCraftingRecipeDisplay(width, height, ingredients, slot.decode(buf), slot.decode(buf));
            }
            case 1 -> {
                List<SlotDisplay> ingredients = readList(buf);
                yield new ShapelessCraftingRecipeDisplay(ingredients, slot.decode(buf), slot.decode(buf));
            }
            case 2 -> {
                SlotDisplay ingredient = slot.decode(buf);
                SlotDisplay fuel = slot.decode(buf);
                int duration = buf.readVarInt();
                float experience = buf.readFloat();
                SlotDisplay result = slot.decode(buf);
                yield new FurnaceRecipeDisplay(ingredient, fuel, result, slot.decode(buf), duration, experience);
            }
            case 3 -> {
                SlotDisplay input = slot.decode(buf);
                yield new StonecutterRecipeDisplay(input, slot.decode(buf), slot.decode(buf));
            }
            case 4 -> {
                SlotDisplay template = slot.decode(buf);
                SlotDisplay base = slot.decode(buf);
                SlotDisplay addition = slot.decode(buf);
                yield new SmithingRecipeDisplay(template, base, addition, slot.decode(buf), slot.decode(buf));
            }
            default -> throw new IllegalArgumentException("Unknown recipe display kind");
        };
    }

    private static void writeList(RegistryFriendlyByteBuf buf, List<SlotDisplay> displays) {
        buf.writeVarInt(displays.size());
        for (SlotDisplay display : displays) SlotDisplay.STREAM_CODEC.encode(buf, display);
    }

    private static List<SlotDisplay> readList(RegistryFriendlyByteBuf buf) {
        int size = buf.readVarInt();
        List<SlotDisplay> displays = new java.util.ArrayList<>(size);
        for (int i = 0; i < size; i++) displays.add(SlotDisplay.STREAM_CODEC.decode(buf));
        return displays;
    }
}
