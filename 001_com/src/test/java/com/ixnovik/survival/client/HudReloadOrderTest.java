package com.ixnovik.survival.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.calsator.neofab.neoforge.client.resources.VanillaClientListeners;

import java.util.Arrays;

import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;

import org.junit.jupiter.api.Test;

/** The tracker card layouts reload after the game's fonts: the client start hands that ordering to Fabric's loader. */
class HudReloadOrderTest {
    @Test
    void trackerCardLayoutsReloadAfterTheVanillaFonts() {
        ClientStart.client();

        assertTrue(ResourceLoader.get(PackType.CLIENT_RESOURCES).orderings().stream().anyMatch(paar ->
                Arrays.equals(paar, new Identifier[] {VanillaClientListeners.FONTS, DtcSurvivalHud.TRACKER_LAYOUT_RELOAD})));
    }
}
