package com.ixnovik.survival.station;

import static com.ixnovik.survival.station.StationCraftingTest.POS;
import static com.ixnovik.survival.station.StationCraftingTest.of;
import static com.ixnovik.survival.station.StationCraftingTest.open;
import static com.ixnovik.survival.station.StationCraftingTest.outputs;
import static com.ixnovik.survival.station.StationCraftingTest.tick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;

import java.util.List;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.TagValueInput;

import org.junit.jupiter.api.Test;

class StationSaveTest {
    @Test
    void aStationLoadedFromItsSaveFinishesTheJobWhereItStopped() {
        var programm = new Programm();
        var player = programm.beitreten("saver");
        player.getInventory().setItem(0, new ItemStack(Items.IRON_NUGGET, 2));
        var station = open(programm, player, "b7_survival:chemistry/test_bottle", new StationRecipe(StationKind.CHEMISTRY,
                List.of(of(Items.IRON_NUGGET, 2)), new ItemStackTemplate(Items.GLASS_BOTTLE, 1, DataComponentPatch.EMPTY), 3));
        assertTrue(((StationMenu) player.containerMenu).clickMenuButton(player, 0));
        tick(programm, station, 2);
        var saved = station.saveCustomOnly(programm.level.registryAccess());

        var state = programm.level.getBlockState(POS);
        var loaded = new StationBlockEntity(POS, state);
        loaded.loadAdditional(TagValueInput.create(null, programm.level.registryAccess(), saved));
        programm.level.setBlockEntity(loaded);
        tick(programm, loaded, 1);

        assertEquals(1, outputs(loaded, Items.GLASS_BOTTLE));
        assertTrue(loaded.jobs().isEmpty());
    }
}
