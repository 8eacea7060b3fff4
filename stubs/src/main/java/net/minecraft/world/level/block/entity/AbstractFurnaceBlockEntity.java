// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.level.block.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** A furnace-like block entity: input, fuel and result slots. */
public abstract class AbstractFurnaceBlockEntity extends BaseContainerBlockEntity {
    protected final List<ItemStack> items = new ArrayList<>(Collections.nCopies(3, ItemStack.EMPTY));

    protected AbstractFurnaceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    protected List<ItemStack> getItems() { return items; }
}
