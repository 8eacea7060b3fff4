// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.item.crafting.display;

import java.util.List;
import java.util.stream.Stream;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.tags.TagKey;
import net.minecraft.util.context.ContextMap;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;

/** What a recipe book shows in one slot. */
public interface SlotDisplay {
    /** A kind byte, then the display's contents. */
    StreamCodec<RegistryFriendlyByteBuf, SlotDisplay> STREAM_CODEC = StreamCodec.of(SlotDisplay::write, SlotDisplay::read);

    <T> Stream<T> resolve(ContextMap context, DisplayContentsFactory<T> factory);

    default List<ItemStack> resolveForStacks(ContextMap context) {
        return resolve(context, ItemStackContentsFactory.INSTANCE).toList();
    }

    default ItemStack resolveForFirstStack(ContextMap context) {
        return resolve(context, ItemStackContentsFactory.INSTANCE).findFirst().orElse(ItemStack.EMPTY);
    }

    private static void write(RegistryFriendlyByteBuf buf, SlotDisplay display) {
        switch (display) {
            case ItemSlotDisplay item -> {
                buf.writeVarInt(1);
                buf.writeIdentifier(BuiltInRegistries.ITEM.getKey(item.item()));
            }
            case ItemStackSlotDisplay stack -> {
                buf.writeVarInt(2);
                ItemStackTemplate.STREAM_CODEC.encode(buf, stack.stack());
            }
            case TagSlotDisplay tag -> {
                buf.writeVarInt(3);
                buf.writeIdentifier(tag.tag().location());
            }
            case Composite composite -> {
                buf.writeVarInt(4);
                buf.writeVarInt(composite.contents().size());
                for (SlotDisplay content : composite.contents()) write(buf, content);
            }
            // Any other display, Empty included, goes out as kind 0 and reads back as Empty,
            // unlike the game, which sends each type's registry id and has kinds such as fuel or
            // remainder slots.
            default -> buf.writeVarInt(0);
        }
    }

    private static SlotDisplay read(RegistryFriendlyByteBuf buf) {
        return switch (buf.readVarInt()) {
            case 1 -> new ItemSlotDisplay(BuiltInRegistries.ITEM.getValue(buf.readIdentifier()));
            case 2 -> new ItemStackSlotDisplay(ItemStackTemplate.STREAM_CODEC.decode(buf));
            case 3 -> new TagSlotDisplay(TagKey.create(Registries.ITEM, buf.readIdentifier()));
            case 4 -> {
                int size = buf.readVarInt();
                List<SlotDisplay> contents = new java.util.ArrayList<>(size);
                for (int i = 0; i < size; i++) contents.add(read(buf));
                yield new Composite(contents);
            }
            default -> Empty.INSTANCE;
        };
    }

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
        /** The items the tag holds (none for a tag without members). */
        @Override
        public <T> Stream<T> resolve(ContextMap context, DisplayContentsFactory<T> factory) {
            // Reads the tag from the built-in item registry and ignores the context, unlike the
            // game, which looks it up in the context's registries and yields nothing without them.
            return BuiltInRegistries.ITEM.get(tag).stream().flatMap(set -> set.stream())
                    .flatMap(holder -> SlotDisplay.stackOf(factory, new ItemStack(holder.value())));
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
