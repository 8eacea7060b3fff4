// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.util.context.ContextKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** The keys of the values a loot context carries. */
public final class LootContextParams {
    public static final ContextKey<Entity> THIS_ENTITY = ContextKey.vanilla("this_entity");
    public static final ContextKey<Entity> INTERACTING_ENTITY = ContextKey.vanilla("interacting_entity");
    public static final ContextKey<Vec3> ORIGIN = ContextKey.vanilla("origin");
    public static final ContextKey<BlockState> BLOCK_STATE = ContextKey.vanilla("block_state");
    public static final ContextKey<ItemStack> TOOL = ContextKey.vanilla("tool");

    private LootContextParams() {
    }
}
