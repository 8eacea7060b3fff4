package com.ixnovik.survival.station;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.client.ClientStart;

import java.util.List;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

class StationMenuClientTest {
    @Test
    void theClientBuildsTheOpenedStationsMenuFromTheDataTheServerWrote() {
        var client = ClientStart.client();
        var programm = new Programm();
        var player = programm.beitreten("viewer");
        StationCraftingTest.open(programm, player, "b7_survival:chemistry/test_bottle", new StationRecipe(StationKind.CHEMISTRY,
                List.of(StationCraftingTest.of(Items.IRON_NUGGET, 2)), new ItemStackTemplate(Items.GLASS_BOTTLE, 1, DataComponentPatch.EMPTY), 3));
        var opened = (StationMenu) player.containerMenu;

        // The server's open-screen packet made the client's menu (its screen registered through NeoFab).
        var menu = (StationMenu) client.player.containerMenu;

        assertEquals(StationKind.CHEMISTRY, menu.kind());
        assertEquals(StationCraftingTest.POS, menu.master());
        assertEquals(List.of(opened.views().getFirst().key()), menu.views().stream().map(StationRecipes.View::key).toList());
    }

    /** The make-one button of the station's screen goes through the client's game mode to the server's menu, which pays the job;
     *  the server's tick sends the client's menu the queue, and a click on the job's cell there cancels it. */
    @Test
    void theMakeOneButtonOfTheStationsScreenPaysForAJobOnTheServerThatAClickOnItsQueueCellCancels() {
        var client = ClientStart.client();
        var programm = new Programm();
        var player = programm.beitreten("maker");
        player.getInventory().setItem(0, new ItemStack(Items.IRON_NUGGET, 5));
        var station = StationCraftingTest.open(programm, player, "b7_survival:chemistry/test_bottle", StationCraftingTest.bottle());

        client.screen.children().stream().filter(Button.class::isInstance).map(Button.class::cast)
                .filter(button -> button.getMessage().getContents() instanceof TranslatableContents key
                        && key.getKey().equals("screen.b7_survival.station.make_one"))
                .findFirst().orElseThrow().onPress();

        assertEquals(3, player.getInventory().getItem(0).getCount());
        assertEquals(1, station.jobs().size());
        programm.ticks(1);
        var screen = (AbstractContainerScreen<?>) client.screen;
        // The first queue cell: StationScreen's QUEUE_X 156, QUEUE_SLOTS_Y 105.
        screen.mouseClicked(new MouseButtonEvent(screen.getLeftPos() + 160, screen.getTopPos() + 110, new MouseButtonInfo(0, 0)), false);

        assertTrue(station.jobs().isEmpty());
        client.setScreen(null);
    }

    /** A job longer than a short holds (40000 ticks): the server's menu sends it on NeoForge's int route, so the client's
     *  menu gets its time whole. */
    @Test
    void theClientsStationMenuGetsTheTimeOfAJobLongerThanAShortHolds() {
        var client = ClientStart.client();
        var programm = new Programm();
        var player = programm.beitreten("waiter");
        player.getInventory().setItem(0, new ItemStack(Items.IRON_NUGGET, 2));
        StationCraftingTest.open(programm, player, "b7_survival:chemistry/slow_bottle", new StationRecipe(StationKind.CHEMISTRY,
                List.of(StationCraftingTest.of(Items.IRON_NUGGET, 2)), new ItemStackTemplate(Items.GLASS_BOTTLE, 1, DataComponentPatch.EMPTY), 40000));

        player.connection.handleContainerButtonClick(new ServerboundContainerButtonClickPacket(player.containerMenu.containerId, 0));
        programm.ticks(1);

        assertEquals(40000, ((StationMenu) client.player.containerMenu).data(StationMenu.DATA_TIME0));
        client.setScreen(null);
    }

    /** The station's block is gone while its screen is open: the server's tick closes the menu, which gives back the carried
     *  stack, and tells the client, whose screen closes. */
    @Test
    void aStationWhoseBlockIsGoneClosesOnTheServersTickAndOnTheClient() {
        var client = ClientStart.client();
        var programm = new Programm();
        var player = programm.beitreten("leaver");
        StationCraftingTest.open(programm, player, "b7_survival:chemistry/test_bottle", StationCraftingTest.bottle());
        player.containerMenu.setCarried(new ItemStack(Items.IRON_NUGGET, 2));

        programm.level.removeBlock(StationCraftingTest.POS, false);
        programm.ticks(1);

        assertSame(player.inventoryMenu, player.containerMenu);
        assertEquals(2, player.getInventory().getItem(0).getCount());
        assertNull(client.screen);
        assertSame(client.player.inventoryMenu, client.player.containerMenu);
    }
}
