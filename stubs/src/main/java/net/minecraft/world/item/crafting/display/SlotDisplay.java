// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.item.crafting.display;

import java.util.List;
import java.util.stream.Stream;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.tags.TagKey;
import net.minecraft.util.context.ContextMap;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;

/** What a recipe book shows in one slot. */
public interface SlotDisplay {
    StreamCodec<RegistryFriendlyByteBuf, SlotDisplay> STREAM_CODEC = null;

    <T> Stream<T> resolve(ContextMap context, DisplayContentsFactory<T> factory);

    default List<ItemStack> resolveForStacks(ContextMap context) {
        return resolve(context, ItemStackContentsFactory.INSTANCE).toList();
    }

    default ItemStack resolveForFirstStack(ContextMap context) {
        return resolve(context, ItemStackContentsFactory.INSTANCE).findFirst().orElse(ItemStack.EMPTY);
    }

    @SuppressWarnings("unchecked")
    private static <T> Stream<T> stackOf(DisplayContentsFactory<T> factory, ItemStack stack) {
        return factory instanceof DisplayContentsFactory.ForStacks<T> stacks ? Stream.of(stacks.forStack(stack)) : Stream.empty();
    }

    final class Empty implements SlotDisplay {
        public static final Empty INSTANCE = new Empty();

        private Empty() {}

        @Override
        public <T> Stream<T> resolve(ContextMap context, DisplayContentsFactory<T> factory) {
            return Stream.empty();
        }
    }

    record ItemSlotDisplay(Item item) implements SlotDisplay {
        @Override
        public <T> Stream<T> resolve(ContextMap context, DisplayContentsFactory<T> factory) {
            return SlotDisplay.stackOf(factory, new ItemStack(item));
        }
    }

    record ItemStackSlotDisplay(ItemStackTemplate stack) implements SlotDisplay {
        @Override
        public <T> Stream<T> resolve(ContextMap context, DisplayContentsFactory<T> factory) {
            return SlotDisplay.stackOf(factory, stack.create());
        }
    }

    record TagSlotDisplay(TagKey<Item> tag) implements SlotDisplay {
        @Override
        public <T> Stream<T> resolve(ContextMap context, DisplayContentsFactory<T> factory) {
            return Stream.empty();
        }
    }

    record Composite(List<SlotDisplay> contents) implements SlotDisplay {
        @Override
        public <T> Stream<T> resolve(ContextMap context, DisplayContentsFactory<T> factory) {
            return contents.stream().flatMap(display -> display.resolve(context, factory));
        }
    }

    enum ItemStackContentsFactory implements DisplayContentsFactory.ForStacks<ItemStack> {
        INSTANCE;

        @Override
        public ItemStack forStack(ItemStack stack) {
            return stack;
        }
    }
}
