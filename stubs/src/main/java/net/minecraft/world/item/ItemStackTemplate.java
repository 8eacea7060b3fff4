// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.item;

import com.mojang.serialization.Codec;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

/** An item, a count and component changes from which stacks are made. */
public record ItemStackTemplate(Item item, int count, DataComponentPatch components) {
    public static final Codec<ItemStackTemplate> CODEC = null;
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStackTemplate> STREAM_CODEC = null;

    public ItemStackTemplate(Item item) {
        this(item, 1, DataComponentPatch.EMPTY);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public ItemStack create() {
        ItemStack stack = new ItemStack(item, count);
        components.entrySet().forEach(e -> {
            if (e.getValue().isPresent()) stack.set((net.minecraft.core.component.DataComponentType) e.getKey(), e.getValue().get());
            else stack.remove(e.getKey());
        });
        return stack;
    }
}
