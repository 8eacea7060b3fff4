package com.ixnovik.survival.station;

import static com.ixnovik.survival.station.StationCraftingTest.of;
import static com.ixnovik.survival.station.StationCraftingTest.open;
import static com.ixnovik.survival.station.StationCraftingTest.outputs;
import static com.ixnovik.survival.station.StationCraftingTest.tick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;

import de.ixvenia.dtccore.api.CharacterProgressionApi;
import de.ixvenia.dtccore.api.craft.CharacterCraftContract;

import java.util.List;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class StationCraftRecordTest {
    @Test
    void aProfiledRecipeRunsThroughTheCharactersCraftRecordUnitByUnitUntilCancelled() {
        var programm = new Programm();
        var player = programm.beitreten("glue");
        player.getInventory().setItem(0, new ItemStack(Items.BONE, 9));
        player.getInventory().setItem(1, new ItemStack(Items.SUGAR, 3));
        var station = open(programm, player, "b7_survival:chemistry/glue_from_bones", new StationRecipe(StationKind.CHEMISTRY,
                List.of(of(Items.BONE, 3), of(Items.SUGAR, 1)), new ItemStackTemplate(Items.SLIME_BALL, 1, DataComponentPatch.EMPTY), 260));
        var menu = (StationMenu) player.containerMenu;

        assertTrue(menu.clickMenuButton(player, StationMenu.MODE_MAX), "as many units as the inventory pays: three");
        tick(programm, station, 259);
        assertEquals(0, outputs(station, Items.SLIME_BALL));
        tick(programm, station, 1);
        assertEquals(1, outputs(station, Items.SLIME_BALL));
        var job = CharacterProgressionApi.craftSnapshot(programm.server, player.getUUID()).tracking().orElseThrow().jobs().getFirst();
        assertEquals(CharacterCraftContract.Phase.READY, job.phase());
        assertEquals(1, job.completedUnits());
        assertTrue(menu.clickMenuButton(player, StationMenu.CANCEL_BASE + menu.data(StationMenu.DATA_JOB0 + 3)));

        assertEquals(6, outputs(station, Items.BONE));
        assertEquals(2, outputs(station, Items.SUGAR));
        var record = CharacterProgressionApi.craftSnapshot(programm.server, player.getUUID()).tracking().orElseThrow();
        assertEquals(job.sequence(), record.closedThrough());
        assertTrue(record.jobs().isEmpty());
    }
}
