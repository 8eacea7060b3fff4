/*
 * Puts the codex item in a joined server player's main hand, ticks once, then right-clicks on the
 * client. Checks that both the server player and the client player have a ProgressionMenu open,
 * and that the last ServerSettingsPayload sent carries the configured jump cap.
 */
package de.ixvenia.pathweaver.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.client.ClientInputTest;
import com.ixnovik.survival.client.ClientStart;

import de.ixvenia.pathweaver.config.ProgressionConfig;
import de.ixvenia.pathweaver.menu.ProgressionMenu;
import de.ixvenia.pathweaver.network.ServerSettingsPayload;
import de.ixvenia.pathweaver.registry.ModItems;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class SurvivorSkillsHandbookTest {
    /** The handbook in the server player's hand reaches its client with the player's next tick; the client's right
     *  click uses it on the server. */
    @Test
    void usingTheHandbookOnTheClientOpensTheProgressionMenuAndSendsTheJumpCap() {
        var client = ClientStart.client();
        // With no screen open, the right click acts on the game world instead of being taken by a
        // screen.
        client.setScreen(null);
        var programm = new Programm();
        var player = programm.beitreten("reader");
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.PATHWEAVER_CODEX.get()));
        programm.ticks(1);

        ClientInputTest.click(client, GLFW.GLFW_MOUSE_BUTTON_RIGHT);

        assertInstanceOf(ProgressionMenu.class, player.containerMenu);
        assertInstanceOf(ProgressionMenu.class, client.player.containerMenu);
        var settings = (ServerSettingsPayload) ServerPlayNetworking.sent().stream()
                .map(ServerPlayNetworking.Sent::payload).filter(ServerSettingsPayload.class::isInstance)
                .reduce((first, last) -> last).orElseThrow();
        assertEquals(ProgressionConfig.JUMP_MULTIPLIER_CAP.getAsDouble(), settings.jumpMultiplierCap());
        // The screen opened by the click is closed so that later tests start with none.
        client.setScreen(null);
    }
}
