package com.ixnovik.survival.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.Weapon;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The attack button's click reaches the game's attack (MinecraftMixin posts it first) on the next client tick. */
class ClientInputTest {
    @Test
    void anAttackClickWithAWornOutToolIsHeldBackWhileAWholeOneSwings() {
        var client = ClientStart.client();
        client.setScreen(null);
        var tool = new ItemStack(Items.IRON_INGOT);
        tool.set(DataComponents.MAX_DAMAGE, 100);
        tool.set(DataComponents.WEAPON, new Weapon(1, 0.0F));
        tool.setDamageValue(100);
        client.player.setItemInHand(InteractionHand.MAIN_HAND, tool);

        client.player.swinging = false;
        attackClick(client);
        assertFalse(client.player.swinging);

        tool.setDamageValue(0);
        attackClick(client);
        assertTrue(client.player.swinging);
    }

    private static void attackClick(Minecraft client) {
        var left = new MouseButtonInfo(GLFW.GLFW_MOUSE_BUTTON_LEFT, 0);
        client.mouseHandler.onButton(0L, left, GLFW.GLFW_PRESS);
        client.mouseHandler.onButton(0L, left, GLFW.GLFW_RELEASE);
        client.tick();
    }
}
