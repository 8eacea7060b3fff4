// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.item.crafting;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.display.SlotDisplay;

/** What may go into a recipe slot: a set of items. */
public final class Ingredient implements Predicate<ItemStack> {
    /** An item id, "#tag", or a list of item ids. */
    public static final Codec<HolderSet<Item>> NESTED_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Pair<HolderSet<Item>, T>> decode(DynamicOps<T> ops, T input) {
            DataResult<String> single = ops.getStringValue(input);
            if (single.isSuccess()) {
                return single.flatMap(Ingredient::parseSet).map(set -> Pair.of(set, input));
            }
            return ops.getStream(input).flatMap(stream -> {
                List<Holder<Item>> holders = new ArrayList<>();
                List<String> errors = new ArrayList<>();
                stream.forEach(element -> ops.getStringValue(element).flatMap(Ingredient::item)
                        .ifSuccess(holders::add).ifError(e -> errors.add(e.message())));
                HolderSet<Item> set = HolderSet.direct(holders);
                return errors.isEmpty() ? DataResult.success(Pair.of(set, input))
                        : DataResult.error(() -> String.join("; ", errors), Pair.of(set, input));
            });
        }

        @Override
        public <T> DataResult<T> encode(HolderSet<Item> set, DynamicOps<T> ops, T prefix) {
            if (set.unwrapKey().isPresent()) return DataResult.success(ops.createString("#" + set.unwrapKey().get().location()));
            List<T> ids = new ArrayList<>();
            for (Holder<Item> holder : set) ids.add(ops.createString(ItemStack.ITEM_NAME_CODEC.encodeStart(ops, holder.value()).result()
                    .flatMap(t -> ops.getStringValue(t).result()).orElse("minecraft:air")));
            return DataResult.success(ids.size() == 1 ? ids.getFirst() : ops.createList(ids.stream()));
        }
    };
    /**
     * Accepts an empty list or air in this stub, while the game's ingredient codec rejects an
     * empty set and air.
     */
    public static final Codec<Ingredient> CODEC = NESTED_CODEC.xmap(Ingredient::of, Ingredient::getValues);
    /** The item ids of the set, by count then ids. */
    public static final StreamCodec<RegistryFriendlyByteBuf, Ingredient> CONTENTS_STREAM_CODEC = StreamCodec.of(
            (buf, ingredient) -> {
                // Writes the count and then each item's identifier, whereas the game's codec
                // writes registry ids, or the key of a tag, so a tag is sent here as its items.
                buf.writeVarInt(ingredient.values.size());
                for (Holder<Item> holder : ingredient.values) buf.writeIdentifier(BuiltInRegistries.ITEM.getKey(holder.value()));
            },
            buf -> {
                int size = buf.readVarInt();
                List<Holder<Item>> holders = new ArrayList<>(size);
                for (int i = 0; i < size; i++) holders.add(BuiltInRegistries.ITEM.wrapAsHolder(BuiltInRegistries.ITEM.getValue(buf.readIdentifier())));
                return of(HolderSet.direct(holders));
            });

    private final HolderSet<Item> values;

    private Ingredient(HolderSet<Item> values) {
        this.values = values;
    }

    private static DataResult<Holder<Item>> item(String id) {
        Identifier parsed = Identifier.tryParse(id);
        Item item = parsed == null ? null : BuiltInRegistries.ITEM.getValue(parsed);
        return item != null ? DataResult.success(BuiltInRegistries.ITEM.wrapAsHolder(item)) : DataResult.error(() -> "Unknown item: " + id);
    }

    private static DataResult<HolderSet<Item>> parseSet(String id) {
        if (!id.startsWith("#")) return item(id).map(HolderSet::direct);
        Identifier parsed = Identifier.tryParse(id.substring(1));
        if (parsed == null) return DataResult.error(() -> "Bad tag: " + id);
        TagKey<Item> tag = TagKey.create(Registries.ITEM, parsed);
        return DataResult.success(BuiltInRegistries.ITEM.get(tag).map(set -> (HolderSet<Item>) set).orElseGet(() -> new HolderSet.Named<>(tag)));
    }

    public static Ingredient of(HolderSet<Item> values) {
        return new Ingredient(values);
    }

    public HolderSet<Item> getValues() {
        return values;
    }

    /** NeoForge: a custom ingredient tests stacks itself instead of listing items. */
    public boolean isCustom() {
        return false;
    }

    public Stream<Holder<Item>> items() {
        return values == null ? Stream.empty() : values.stream();
    }

    @Override
    public boolean test(ItemStack stack) {
        return values != null && !stack.isEmpty() && values.contains(stack.typeHolder());
    }

    /** A tag shows as the tag, one item as that item, several items as their composite. */
    public SlotDisplay display() {
        if (values.unwrapKey().isPresent()) return new SlotDisplay.TagSlotDisplay(values.unwrapKey().get());
        List<SlotDisplay> items = values.stream().<SlotDisplay>map(holder -> new SlotDisplay.ItemSlotDisplay(holder.value())).toList();
        return items.size() == 1 ? items.getFirst() : new SlotDisplay.Composite(items);
    }
}
