/*
 * Redraws the empty-slot icon of every active, empty slot of a container screen on top of what is
 * already drawn. For each such slot it looks up the sprite named by the slot's icon pair and blits
 * it at 16 by 16 after lifting the pose by 100 on z. Any exception from the loop is swallowed, so
 * one failing lookup also stops the remaining slots for that frame.
 */
package com.ixnovik.survival.client;

import com.mojang.datafixers.util.Pair;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.Slot;

/**
 * Zeichnet die Platzhalter-Symbole leerer, aktiver Slots erneut ueber die Slots (z=100).
 */
public final class B7RuestSymbole {

    private B7RuestSymbole() {}

    public static void zeichnen(AbstractContainerScreen<?> screen, GuiGraphics gg) {
        try {
            Minecraft mc = Minecraft.getInstance();
            for (Slot slot : screen.getMenu().slots) {
                if (!slot.isActive() || slot.hasItem()) {
                    continue;
                }
                Pair<ResourceLocation, ResourceLocation> symbol = slot.getNoItemIcon();
                if (symbol == null) {
                    continue;
                }
                // The pair's first entry picks the texture atlas and the second the sprite within
                // it.
                TextureAtlasSprite sprite = mc.getTextureAtlas(symbol.getFirst()).apply(symbol.getSecond());
                gg.pose().pushPose();
                // pushPose and popPose bracket this shift, so drawing after this call keeps its
                // original depth.
                gg.pose().translate(0.0f, 0.0f, 100.0f);
                gg.blit(slot.x, slot.y, 0, 16, 16, sprite);
                gg.pose().popPose();
            }
        } catch (Throwable ignored) {
            // Dekorativ: lieber kein Symbol als ein gecrashter Render-Pfad.
        }
    }
}
