/*
 * Drives the client from ClientStart through its mouse and keyboard handlers, sometimes with a
 * Programm server ticked beside it, and checks what each click or key press leads to. The client,
 * its player and ClientPlayNetworking's sent list are shared across tests. So tests count the sent
 * list before acting and read only what came after, and they undo what they changed in
 * HeavyAttackClient or the held item. click and pressA are the helpers, and click is public
 * because other client tests click through it too.
 */
package com.ixnovik.survival.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.inventory.InventoryBulkTest;
import com.ixnovik.survival.knowledge.KnowledgeSeries;
import com.ixnovik.survival.network.HeavyAttackFeedbackPayload;
import com.ixnovik.survival.network.HeavyAttackRequestPayload;
import com.ixnovik.survival.network.MotorRefuelPayload;
import com.ixnovik.survival.registry.ModItems;

import de.calsator.neofab.BrueckeK;
import de.calsator.neofab.Tasten262;
import de.calsator.neofab.neoforge.client.settings.KeyConflictContext;

import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.Weapon;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/**
 * Clicks and key presses through the client's mouse and keyboard handlers: the attack and use clicks
 * reach the game's attack and use on the next client tick (MinecraftMixin posts them first).
 */
public class ClientInputTest {
    @Test
    void anAttackClickWithAWornOutToolIsHeldBackWhileAWholeOneSwings() {
        // The screen is closed first, since an earlier test may have left one open that would take
        // the click.
        var client = ClientStart.client();
        client.setScreen(null);
        var tool = new ItemStack(Items.IRON_INGOT);
        // With MAX_DAMAGE 100 and damage 100 the stack has no durability left, and the WEAPON
        // component makes the ingot a weapon.
        tool.set(DataComponents.MAX_DAMAGE, 100);
        tool.set(DataComponents.WEAPON, new Weapon(1, 0.0F));
        tool.setDamageValue(100);
        client.player.setItemInHand(InteractionHand.MAIN_HAND, tool);

        // Reset so that the assertion below sees only this click's swing.
        client.player.swinging = false;
        click(client, GLFW.GLFW_MOUSE_BUTTON_LEFT);
        assertFalse(client.player.swinging);

        // Damage 0 makes the same stack whole again, so the second click is let through and
        // swings.
        tool.setDamageValue(0);
        click(client, GLFW.GLFW_MOUSE_BUTTON_LEFT);
        assertTrue(client.player.swinging);
    }

    @Test
    void anEmptyHandsUseClickAsksTheServerForAHeavyBlowInsteadOfTheGamesUse() {
        var client = ClientStart.client();
        client.setScreen(null);
        client.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        client.player.swinging = false;
        // Counted before the click because the shared list already holds packets from earlier
        // tests, so get(sent) is the first packet this click sends.
        int sent = ClientPlayNetworking.sent().size();

        click(client, GLFW.GLFW_MOUSE_BUTTON_RIGHT);

        assertEquals(new HeavyAttackRequestPayload(), ClientPlayNetworking.sent().get(sent));
        // No swing shows that the heavy-blow request took the place of the game's own use.
        assertFalse(client.player.swinging);
        // Cleared so that later tests on the shared client start without this test's heavy-attack
        // state.
        HeavyAttackClient.clear();
    }

    @Test
    void aHotbarKeyPressedDuringTheWindupOfAHeavyBlowCancelsIt() {
        var programm = new Programm();
        var client = ClientStart.client();
        programm.beitreten("switcher");
        client.setScreen(null);
        click(client, GLFW.GLFW_MOUSE_BUTTON_RIGHT);
        // The server's tick handles the request and answers with feedback, which here must be in
        // its windup phase.
        programm.ticks(1);
        assertEquals(HeavyAttackFeedbackPayload.Phase.WINDUP, HeavyAttackClient.feedbackState().phase());

        // The keyboard's 2 selects hotbar slot 1; the server's player changes slot too.
        var two = new KeyEvent(GLFW.GLFW_KEY_2, Tasten262.sdl(GLFW.GLFW_KEY_2), 0);
        client.keyboardHandler.keyPress(0L, GLFW.GLFW_PRESS, two);
        client.keyboardHandler.keyPress(0L, GLFW.GLFW_RELEASE, two);
        // The client tick sends the slot change, and the server tick after it is where the windup
        // gets cancelled.
        client.tick();
        programm.ticks(1);

        assertEquals(HeavyAttackFeedbackPayload.Phase.CANCEL, HeavyAttackClient.feedbackState().phase());
        HeavyAttackClient.clear();
    }

    @Test
    void theRefuelKeyAsksTheServerToRefuelTheHeldAuger() {
        var client = ClientStart.client();
        client.setScreen(null);
        client.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.AUGER.get()));
        int sent = ClientPlayNetworking.sent().size();

        // The refuel key is the keyboard's R (scancode 21).
        client.keyboardHandler.keyPress(0L, GLFW.GLFW_PRESS, new KeyEvent(GLFW.GLFW_KEY_R, 21, 0));
        client.keyboardHandler.keyPress(0L, GLFW.GLFW_RELEASE, new KeyEvent(GLFW.GLFW_KEY_R, 21, 0));

        // Comparing everything sent after the count with a one-element list checks that the press
        // and release together sent the refuel request exactly once.
        assertEquals(List.of(new MotorRefuelPayload()), ClientPlayNetworking.sent().subList(sent, ClientPlayNetworking.sent().size()));
        // The hand is emptied so the auger does not carry over into later tests.
        client.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    @Test
    void theSelectedItemKeysAnswerInScreensAndTheSenseKeyInTheWorld() {
        ClientStart.client();
        // GUI keys answer while a screen is open and IN_GAME keys only in the world, which is what
        // the last test relies on for A.
        assertEquals(KeyConflictContext.GUI, BrueckeK.tastenKontext(KeyMapping.get("key.b7_survival.selected_action.use")));
        assertEquals(KeyConflictContext.GUI, BrueckeK.tastenKontext(KeyMapping.get("key.b7_survival.selected_action.equip")));
        assertEquals(KeyConflictContext.IN_GAME, BrueckeK.tastenKontext(KeyMapping.get("key.b7_survival.survivor_sense")));
    }

    @Test
    void theUseKeyReadsTheHoveredMagazineOnAChestsScreenAndDoesNothingWhileWalking() {
        var programm = new Programm();
        var client = ClientStart.client();
        var player = programm.beitreten("reader");
        var chest = InventoryBulkTest.openChest(player).getContainer();
        chest.setItem(4, new ItemStack(ModItems.KNOWLEDGE_MAGAZINES.get(KnowledgeSeries.VORRAT).get(), 2));
        // The tick sends the chest's contents, two magazines in slot 4, to the client's screen.
        programm.ticks(1);
        // Drawn with the mouse on the chest's fifth slot (at 80, 18), the screen hovers it; then A, through the keyboard handler.
        var screen = (ContainerScreen) client.screen;
        screen.extractRenderState(new GuiGraphicsExtractor(client, new GuiRenderState(), screen.width, screen.height),
                screen.getLeftPos() + 81, screen.getTopPos() + 19, 0F);
        pressA(client);
        programm.ticks(1);
        // Reading the hovered magazine used one of the two.
        assertEquals(1, chest.getItem(4).getCount());

        client.setScreen(null);
        int sent = ClientPlayNetworking.sent().size();
        pressA(client);
        programm.ticks(1);
        // With no screen open, A sends nothing and the chest keeps its one magazine.
        assertEquals(sent, ClientPlayNetworking.sent().size());
        assertEquals(1, chest.getItem(4).getCount());
    }

    /**
     * Presses and releases A with scancode 0, then ticks the client so that a press on a screen is
     * acted on.
     */
    private static void pressA(Minecraft client) {
        client.keyboardHandler.keyPress(0L, GLFW.GLFW_PRESS, new KeyEvent(GLFW.GLFW_KEY_A, 0, 0));
        client.keyboardHandler.keyPress(0L, GLFW.GLFW_RELEASE, new KeyEvent(GLFW.GLFW_KEY_A, 0, 0));
        client.tick();
    }

    /**
     * Press and release make one click with no modifiers, and the tick after them is when the game
     * acts on it.
     */
    public static void click(Minecraft client, int button) {
        var info = new MouseButtonInfo(button, 0);
        client.mouseHandler.onButton(0L, info, GLFW.GLFW_PRESS);
        client.mouseHandler.onButton(0L, info, GLFW.GLFW_RELEASE);
        client.tick();
    }
}
