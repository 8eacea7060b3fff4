// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.renderer.item;

import net.minecraft.world.entity.ItemOwner;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/** Fills a render state with the item to draw. */
public class ItemModelResolver {
    public void updateForTopItem(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context,
            @Nullable Level level, @Nullable ItemOwner owner, int seed) {
        state.clear();
        state.set(stack, context);
    }

    public void updateForLiving(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context,
            LivingEntity entity) {
        state.clear();
        state.set(stack, context);
    }
}
