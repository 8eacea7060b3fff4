// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.display.SlotDisplay;

/** What may go into a recipe slot: a set of items. */
public final class Ingredient implements Predicate<ItemStack> {
    public static final Codec<Ingredient> CODEC = null;
    public static final Codec<HolderSet<Item>> NESTED_CODEC = null;
    public static final StreamCodec<RegistryFriendlyByteBuf, Ingredient> CONTENTS_STREAM_CODEC = null;
    public static final StreamCodec<RegistryFriendlyByteBuf, java.util.Optional<Ingredient>> OPTIONAL_CONTENTS_STREAM_CODEC = null;

    private final HolderSet<Item> values;

    private Ingredient(HolderSet<Item> values) {
        this.values = values;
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

    public SlotDisplay display() {
        return SlotDisplay.Empty.INSTANCE;
    }
}
