/*
 * An item whose mining behaviour is delegated to MotorItemModels. Destroy speed comes from
 * augerDestroySpeed. Both drop checks, the state-only override and the stack-aware Forge one,
 * answer through augerCorrectForDrops, so they cannot disagree.
 */
package com.ixnovik.survival.motor;

import com.ixnovik.survival.client.MotorToolClient;

import java.util.function.Consumer;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public class AugerItem extends Item {
    public AugerItem(Properties properties) {
        super(properties);
    }

    @Override
    public float m_8102_(ItemStack stack, BlockState state) {
        return MotorItemModels.augerDestroySpeed(state);
    }

    @Override
    public boolean m_8096_(BlockState state) {
        return MotorItemModels.augerCorrectForDrops(state);
    }

    @Override
    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) {
        return MotorItemModels.augerCorrectForDrops(state);
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(MotorToolClient.firstPersonExtensions());
    }
}
