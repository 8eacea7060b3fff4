package de.calsator.neofab.neoforge.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.calsator.neofab.Bus;
import de.calsator.neofab.neoforge.client.event.RegisterGuiLayersEvent;
import de.calsator.neofab.neoforge.client.event.RegisterKeyMappingsEvent;
import de.calsator.neofab.neoforge.client.event.RegisterMenuScreensEvent;
import de.calsator.neofab.neoforge.client.gui.VanillaGuiLayers;

import java.util.List;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.MenuType;

import org.junit.jupiter.api.Test;

/** What listeners register on the events NeoFabKlient posts at client start lands where the game reads it. */
class KlientRegistrierungTest {
    @Test
    void tasteBildschirmUndHudEbeneKommenAn() {
        KeyMapping taste = new KeyMapping("key.test.oeffnen", 75, KeyMapping.Category.MISC);
        MenuType<?> menue = new MenuType<>(null, null);
        Screen bildschirm = new Screen(null) {
        };
        Identifier ebene = Identifier.fromNamespaceAndPath("test", "anzeige");
        HudElement zeichner = (grafik, tracker) -> { };

        Bus.GLOBAL.addListener(RegisterKeyMappingsEvent.class, e -> e.register(taste));
        Bus.GLOBAL.addListener(RegisterMenuScreensEvent.class, e -> e.register(menue, (m, inventar, titel) -> bildschirm));
        Bus.GLOBAL.addListener(RegisterGuiLayersEvent.class, e -> e.registerAbove(VanillaGuiLayers.CROSSHAIR, ebene, zeichner));
        Bus.GLOBAL.post(new RegisterKeyMappingsEvent());
        Bus.GLOBAL.post(new RegisterMenuScreensEvent());
        Bus.GLOBAL.post(new RegisterGuiLayersEvent());

        assertTrue(KeyMappingHelper.registered().contains(taste));
        assertSame(bildschirm, RegisterMenuScreensEvent.erzeugen(menue, null, null, null));
        assertSame(zeichner, HudElementRegistry.getElement(ebene));
        List<Identifier> reihenfolge = HudElementRegistry.order();
        assertEquals(reihenfolge.indexOf(VanillaHudElements.CROSSHAIR) + 1, reihenfolge.indexOf(ebene));
    }
}
