package com.ixnovik.survival.water;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;

import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/**
 * OpenWaterBottleRequestMixin enters the job at the head of WaterInteractionService.request; the
 * launcher applies no mixins, so the test calls what its handler calls: collect with the service's
 * own server ray.
 */
class OpenWaterBottleCollectionTest {
    private static final BlockPos WASSER = new BlockPos(0, 63, 1);

    /** b7_gear's murky water, as that mod's registration puts it in the item registry. */
    private static Item murkyWater() {
        var key = ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("b7_gear", "murky_water"));
        if (!BuiltInRegistries.ITEM.containsKey(key.identifier())) {
            Registry.register(BuiltInRegistries.ITEM, key, new Item(new Item.Properties().setId(key)));
        }
        return BuiltInRegistries.ITEM.getValue(key);
    }

    private static ServerPlayer sneakerAtTheWater(ItemStack bottles) {
        ((MappedRegistry<Fluid>) BuiltInRegistries.FLUID).bindTag(FluidTags.WATER, List.of(BuiltInRegistries.FLUID.wrapAsHolder(Fluids.WATER)));
        var programm = new Programm(server -> new ServerLevel(server, Level.OVERWORLD) {
            @Override
            public BlockHitResult clip(ClipContext context) {
                return new BlockHitResult(Vec3.atCenterOf(WASSER), Direction.UP, WASSER, false);
            }
        });
        programm.level.setBlock(WASSER, Blocks.WATER.defaultBlockState(), 3);
        var player = programm.beitreten("bottler");
        player.setPos(0.5, 64, 0.5);
        player.setShiftKeyDown(true);
        player.setItemInHand(InteractionHand.MAIN_HAND, bottles);
        return player;
    }

    /** What the mixin's handler does: collect(player, serverRay(player)). */
    private static boolean request(ServerPlayer player) throws ReflectiveOperationException {
        Method ray = WaterInteractionService.class.getDeclaredMethod("serverRay", ServerPlayer.class);
        ray.setAccessible(true);
        return OpenWaterBottleCollection.collect(player, (BlockHitResult) ray.invoke(null, player));
    }

    @Test
    void aSneakingPlayerFillsTheOneEmptyBottleFromAWaterSource() throws Exception {
        var murky = murkyWater();
        var player = sneakerAtTheWater(new ItemStack(Items.GLASS_BOTTLE));

        assertTrue(request(player));
        assertEquals(murky, player.getMainHandItem().getItem());
    }

    @Test
    void fromAStackTheFilledBottleNeedsRoomInTheInventoryAndComesOnceATick() throws Exception {
        var murky = murkyWater();
        var player = sneakerAtTheWater(new ItemStack(Items.GLASS_BOTTLE, 4));
        for (int slot = 0; slot < 36; slot++) player.getInventory().setItem(slot, new ItemStack(Items.SHEARS));

        assertFalse(request(player));
        assertEquals(4, player.getMainHandItem().getCount());
        player.getInventory().setItem(35, ItemStack.EMPTY);
        // The refused attempt does not hold back the retry in the same tick; a second fill is.
        assertTrue(request(player));
        assertFalse(request(player));
        assertEquals(3, player.getMainHandItem().getCount());
        assertEquals(murky, player.getInventory().getItem(35).getItem());
    }
}
