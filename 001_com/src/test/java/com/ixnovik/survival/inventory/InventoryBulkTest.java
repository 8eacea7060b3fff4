/*
 * Sends bulk inventory actions as client payloads on a test server and checks where the items end
 * up. A restock pulls from an open chest only the item kinds the player already carries. It tops
 * up hotbar stacks before the backpack rows, leaves other kinds in the chest and reports the total
 * moved in a translated message. A sort, sent while the character menu is open, folds the backpack
 * pockets into the main inventory rows. openChest places a chest and uses it to get the ChestMenu
 * whose container id the restock payload names.
 */
package com.ixnovik.survival.inventory;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.equipment.BackpackContentsData;
import com.ixnovik.survival.equipment.BackpackStorage;
import com.ixnovik.survival.network.OpenCharacterPayload;
import com.ixnovik.survival.network.InventoryBulkActionPayload;
import com.ixnovik.survival.registry.ModItems;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

/** Bulk actions a client asks for while a chest is open. */
public class InventoryBulkTest {
    @Test
    void restockingFromAChestFillsTheHotbarFirstThenTheBackpackWithKnownVariantsOnly() {
        var programm = new Programm();
        var player = programm.beitreten("restocker");
        var menu = openChest(player);
        var chest = menu.getContainer();
        // Steel in hotbar slot 0 and springs in slot 9 mark those two kinds as carried, while
        // cement is not carried at all.
        player.getInventory().setItem(0, new ItemStack(ModItems.FORGED_STEEL.get(), 10));
        player.getInventory().setItem(9, new ItemStack(ModItems.METAL_SPRING.get(), 5));
        chest.setItem(0, new ItemStack(ModItems.FORGED_STEEL.get(), 64));
        chest.setItem(1, new ItemStack(ModItems.METAL_SPRING.get(), 20));
        chest.setItem(2, new ItemStack(ModItems.CEMENT.get(), 7));

        ServerPlayNetworking.receive(player, new InventoryBulkActionPayload(menu.containerId, BulkInventoryAction.RESTOCK_CARRIED));
        // The tick runs after the payload is received and before any result is read.
        programm.ticks(1);

        // 54 steel top up the hotbar stack, the other 10 go to the backpack beside the 20 springs.
        assertEquals(64, player.getInventory().getItem(0).getCount());
        assertEquals(25, player.getInventory().getItem(9).getCount());
        // Slot 10 is the first free slot after the springs, and the leftover 10 steel land there.
        assertTrue(ItemStack.matches(new ItemStack(ModItems.FORGED_STEEL.get(), 10), player.getInventory().getItem(10)));
        assertTrue(chest.getItem(0).isEmpty() && chest.getItem(1).isEmpty());
        // The cement stays in the chest because the player carried none of it.
        assertEquals(7, chest.getItem(2).getCount());
        var message = (TranslatableContents) player.systemMessages().getLast().getContents();
        assertEquals("message.b7_survival.inventory.moved", message.getKey());
        // The message argument is the total moved: 54 + 10 steel and 20 springs make 84.
        assertArrayEquals(new Object[] {84}, message.getArgs());
    }

    @Test
    void sortingTheInventoryMergesTheBackpackPocketsIntoTheMainRows() {
        var programm = new Programm();
        var player = programm.beitreten("tidier");
        var pockets = new ArrayList<>(BackpackContentsData.emptyItems());
        pockets.set(3, new ItemStack(ModItems.FORGED_STEEL.get(), 5));
        // Pocket index 3 gets 5 steel, and replaceExact must report success for the setup to
        // count.
        assertTrue(BackpackStorage.replaceExact(player, BackpackStorage.read(player), pockets));
        // Slot 20 holds 10 more steel, to be merged with the 5 in the pocket.
        player.getInventory().setItem(20, new ItemStack(ModItems.FORGED_STEEL.get(), 10));
        ServerPlayNetworking.receive(player, new OpenCharacterPayload());
        programm.ticks(1);

        ServerPlayNetworking.receive(player, new InventoryBulkActionPayload(player.containerMenu.containerId, BulkInventoryAction.SORT_PLAYER));
        programm.ticks(1);

        // Sorting puts all 15 steel into one stack at slot 9, the first main-row slot, and empties
        // slot 20 and every pocket.
        assertEquals(15, player.getInventory().getItem(9).getCount());
        assertTrue(player.getInventory().getItem(20).isEmpty());
        assertTrue(BackpackStorage.read(player).contentMatches(BackpackContentsData.emptyItems()));
    }

    /** The player uses a chest placed beside it, which opens its menu of three rows. */
    public static ChestMenu openChest(ServerPlayer player) {
        var pos = new BlockPos(1, 64, 1);
        // Flag 3 places the chest with neighbour and client updates, so the use below finds a real
        // chest.
        player.level().setBlock(pos, Blocks.CHEST.defaultBlockState(), 3);
        // Using the main hand on the chest opens its menu as a click would, and the cast then
        // relies on containerMenu being a ChestMenu.
        player.gameMode.useItemOn(player, player.level(), player.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        return (ChestMenu) player.containerMenu;
    }
}
