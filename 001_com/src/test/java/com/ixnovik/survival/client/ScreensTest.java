package com.ixnovik.survival.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.knowledge.KnowledgeSeries;
import com.ixnovik.survival.knowledge.KnowledgeTier;
import com.ixnovik.survival.menu.DTCCharacterMenu;
import com.ixnovik.survival.menu.RecoveryBackpackMenu;
import com.ixnovik.survival.network.OpenInventoryCraftingPayload;
import com.ixnovik.survival.specialbook.SpecialBookId;
import com.ixnovik.survival.specialbook.SpecialBookSeries;
import com.ixnovik.survival.station.StationKind;
import com.ixnovik.survival.station.StationMenu;

import de.calsator.neofab.Tasten262;

import io.netty.buffer.Unpooled;

import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.IntStream;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/**
 * Each of b7_survival's screens, and the vanilla screens it themes, runs its init, draws once and closes
 * without failing; the creative screen closes itself in its init there, as the player may not build
 * freely. The creative screen of a creative player and the recovery death screen show their widgets below.
 */
class ScreensTest {
    @Test
    void screensBuildDrawAndClose() {
        var client = ClientStart.client();
        var inventory = client.player.getInventory();
        var title = Component.literal("b7");
        var workbench = new CraftingMenu(2, inventory);
        var station = new RegistryFriendlyByteBuf(Unpooled.buffer(), null);
        StationMenu.writeOpenData(station, StationKind.values()[0], BlockPos.ZERO, List.of());
        List<Supplier<Screen>> screens = List.of(
                () -> new DtcCharacterScreen(new DTCCharacterMenu(1, inventory), inventory, title),
                // Under the crafting title the character screen holds the inventory crafting panel.
                () -> new DtcCharacterScreen(new DTCCharacterMenu(1, inventory), inventory,
                        Component.translatable("screen.b7_survival.crafting.title")),
                DtcCraftingScreen::new,
                () -> new DtcWorkbenchCraftingScreen(workbench, inventory, title),
                DtcKnowledgeScreen::new,
                () -> new DtcKnowledgeUnlockScreen(new TitleScreen(), KnowledgeSeries.KIMME_UND_KORN, KnowledgeTier.T2),
                DtcQuestsScreen::new,
                DtcSkillsScreen::new,
                DtcChallengesScreen::new,
                DtcCreativeScreen::new,
                () -> new DtcSizedWorkbenchScreen(new TitleScreen(), workbench),
                () -> new DtcWorkbenchQueueScreen(workbench, inventory, title),
                () -> new StationScreen(new StationMenu(3, inventory, station), inventory, title),
                () -> new RecoveryBackpackScreen(new RecoveryBackpackMenu(4, inventory), inventory, title),
                () -> new DtcItemRecipesScreen(new ItemStack(Items.BOW), () -> { }),
                () -> new RecoveryDeathScreen(title, client.player),
                TitleScreen::new,
                () -> new PauseScreen(true));
        for (var screen : screens) {
            ClientStart.openDrawClose(screen.get());
        }
        // The title screen's backdrop, which its mixin draws: the title cinematic.
        PostApocalypticUiTheme.drawTitleBackground(new GuiGraphicsExtractor(client, new GuiRenderState(), 320, 240), 10, 10);
    }

    /** The server makes the player creative; its client's game mode takes the change. */
    @Test
    void theCreativeScreenOfACreativePlayerHoldsTheInventorySlotsAndItsButtons() {
        var client = ClientStart.client();
        new Programm().beitreten("builder").setGameMode(GameType.CREATIVE);
        var screen = new DtcCreativeScreen();
        client.setScreen(screen);

        assertSame(screen, client.gui.screen());
        assertTrue(screen.getMenu().slots.stream().anyMatch(slot -> slot.container == client.player.getInventory()));
        assertFalse(buttons(screen).isEmpty());
        client.setScreen(null);
    }

    @Test
    void theRecoveryDeathScreenPutsTheBedAndBackpackChoicesAboveTheTitleScreenButton() {
        var client = ClientStart.client();
        var screen = new RecoveryDeathScreen(Component.literal("died"), client.player);
        client.setScreen(screen);

        var keys = buttons(screen).stream().map(button -> ((TranslatableContents) button.getMessage().getContents()).getKey()).toList();
        assertEquals(List.of("deathScreen.titleScreen", "screen.b7_survival.respawn.bed", "screen.b7_survival.respawn.bag"), keys);
        assertEquals(screen.height / 4 + 120, buttons(screen).getFirst().getY());
        client.setScreen(null);
    }

    /** The server opens the inventory crafting as the player's menu; its client shows the character screen in the mode
     *  the title picks, and closing that screen closes the menu on the server. */
    @Test
    void theInventoryCraftingTheServerOpensShowsTheCharacterScreensCraftingBrowserUntilClosed() {
        var programm = new Programm();
        var client = ClientStart.client();
        var player = programm.beitreten("browser");

        ServerPlayNetworking.receive(player, new OpenInventoryCraftingPayload());
        programm.ticks(1);
        var screen = (DtcCharacterScreen) client.screen;
        assertTrue(screen.showsCraftingBrowser());
        assertSame(screen.getMenu(), client.player.containerMenu);
        assertEquals(player.containerMenu.containerId, screen.getMenu().containerId);
        screen.onClose();

        assertSame(player.inventoryMenu, player.containerMenu);
        assertNull(client.screen);
    }

    /** Bones put into the character screen's grid by clicks, and those still on the cursor, come back to the player's
     *  inventory on the server when Escape closes the screen. */
    @Test
    void gridItemsComeBackToTheInventoryWhenTheCharacterScreenIsClosed() {
        var programm = new Programm();
        var client = ClientStart.client();
        var player = programm.beitreten("tidy");
        player.getInventory().setItem(9, new ItemStack(Items.BONE, 4));
        DtcMenuTabs.openCharacter();
        programm.ticks(1);
        var screen = (DtcCharacterScreen) client.screen;

        // A left click takes the bones, a right click on each of two grid cells puts one there.
        click(screen, DTCCharacterMenu.PLAYER_MAIN_START, 0);
        click(screen, 1, 1);
        click(screen, 2, 1);
        assertEquals(2, player.containerMenu.getCarried().getCount());
        client.keyboardHandler.keyPress(0L, GLFW.GLFW_PRESS, new KeyEvent(GLFW.GLFW_KEY_ESCAPE, 1, 0));

        assertSame(player.inventoryMenu, player.containerMenu);
        assertEquals(4, bones(player));
    }

    /** The crafting tab opens a new menu on the server over the character page's; the bones in the old one's grid come
     *  back to the inventory first. */
    @Test
    void gridItemsComeBackToTheInventoryWhenTheCraftingTabReplacesTheCharacterPage() {
        var programm = new Programm();
        var client = ClientStart.client();
        var player = programm.beitreten("switcher");
        player.getInventory().setItem(9, new ItemStack(Items.BONE, 4));
        DtcMenuTabs.openCharacter();
        programm.ticks(1);
        var screen = (DtcCharacterScreen) client.screen;
        click(screen, DTCCharacterMenu.PLAYER_MAIN_START, 0);
        click(screen, 1, 0);

        DtcMenuTabs.openCrafting();
        programm.ticks(1);

        assertTrue(((DtcCharacterScreen) client.screen).showsCraftingBrowser());
        assertEquals(4, bones(player));
        client.setScreen(null);
    }

    /** A left click on the skills screen's second series row selects it and the down arrow key the third; a tier
     *  button then opens the unlock page of the third. */
    @Test
    void aLeftClickAndTheDownArrowSelectTheSkillsSeriesTheTierButtonOpens() {
        var client = ClientStart.client();
        var screen = new DtcSkillsScreen();
        client.setScreen(screen);
        var layout = DtcSkillsScreen.layoutForViewport(screen.width, screen.height);
        var viewport = DtcMenuViewport.content(client.getWindow().getGuiScaledWidth(), client.getWindow().getGuiScaledHeight());
        int x = (screen.width - layout.surfaceWidth()) / 2 + layout.listX() + 20;
        int y = (screen.height - layout.surfaceHeight()) / 2 + layout.rowY() + layout.rowHeight() * 3 / 2;

        screen.mouseClicked(new MouseButtonEvent(viewport.screenX(x), viewport.screenY(y), new MouseButtonInfo(0, 0)), false);
        client.keyboardHandler.keyPress(0L, GLFW.GLFW_PRESS, new KeyEvent(GLFW.GLFW_KEY_DOWN, Tasten262.sdl(GLFW.GLFW_KEY_DOWN), 0));
        buttons(screen).stream().filter(button -> button.getMessage().getContents() instanceof TranslatableContents tier
                && tier.getKey().equals("screen.b7_survival.skills.tier_button")).findFirst().orElseThrow().onPress();

        var title = (TranslatableContents) client.screen.getTitle().getContents();
        assertEquals(Component.translatable(KnowledgeSeries.values()[2].translationKey()), title.getArgs()[0]);
        client.setScreen(null);
    }

    /** On a special book's page of the knowledge screen the right arrow key selects the next volume. */
    @Test
    void theRightArrowKeySelectsTheNextVolumeOnTheKnowledgeScreensSpecialPage() {
        var client = ClientStart.client();
        var screen = new DtcKnowledgeScreen(new SpecialBookId(SpecialBookSeries.NACHTPFAD, 2));
        client.setScreen(screen);

        client.keyboardHandler.keyPress(0L, GLFW.GLFW_PRESS, new KeyEvent(GLFW.GLFW_KEY_RIGHT, Tasten262.sdl(GLFW.GLFW_KEY_RIGHT), 0));

        assertEquals(3, screen.specialPageSnapshot().selectedBand());
        client.setScreen(null);
        DtcKnowledgeScreen.resetSessionState();
    }

    private static int bones(ServerPlayer player) {
        var inventory = player.getInventory();
        return IntStream.range(0, inventory.getContainerSize())
                .map(slot -> inventory.getItem(slot).is(Items.BONE) ? inventory.getItem(slot).getCount() : 0).sum();
    }

    /** A click with the button on the menu slot, where the character screen's viewport shows it. */
    private static void click(DtcCharacterScreen screen, int slotIndex, int button) {
        var slot = screen.getMenu().getSlot(slotIndex);
        var viewport = DtcCharacterScreen.layoutForViewport(screen.width, screen.height).viewport();
        screen.mouseClicked(new MouseButtonEvent(viewport.screenX(slot.x + 8), viewport.screenY(slot.y + 8),
                new MouseButtonInfo(button, 0)), false);
    }

    /** A crafting table's menu the server opens shows on its client as b7_survival's workbench screen, not the game's. */
    @Test
    void theCraftingMenuTheServerOpensShowsTheWorkbenchScreen() {
        var programm = new Programm();
        var client = ClientStart.client();
        var player = programm.beitreten("carpenter");

        player.openMenu(new SimpleMenuProvider((id, inventory, p) -> new CraftingMenu(id, inventory), Component.literal("Crafting")));

        assertInstanceOf(DtcWorkbenchCraftingScreen.class, client.screen);
        client.setScreen(null);
    }

    private static List<Button> buttons(Screen screen) {
        return screen.children().stream().filter(Button.class::isInstance).map(Button.class::cast).toList();
    }
    /**
     * The world settings button b7_survival adds to the create-world screen stands between the screen's create and
     * cancel buttons after every listener, also on a small window (427x240), where the layout has the screen
     * reposition its elements.
     */
    @Test
    void theCreateWorldScreenKeepsItsWorldSettingsButton() {
        var client = ClientStart.client();
        client.getWindow().setGuiScale(2.0);
        try {
            CreateWorldScreen.openFresh(client, null);
            var screen = client.gui.screen();

            var keys = buttons(screen).stream().sorted(Comparator.comparingInt(Button::getX))
                    .map(button -> ((TranslatableContents) button.getMessage().getContents()).getKey()).toList();
            assertEquals(List.of("selectWorld.create", "b7_survival.world_settings.create_button", "gui.cancel"), keys);
            assertEquals(1, buttons(screen).stream().mapToInt(Button::getY).distinct().count());
        } finally {
            client.setScreen(null);
            client.getWindow().setGuiScale(1.0);
        }
    }
}
