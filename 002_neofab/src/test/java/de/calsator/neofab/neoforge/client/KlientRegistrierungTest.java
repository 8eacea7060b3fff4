/*
 * Checks that handlers a mod adds to Bus.GLOBAL reach the Fabric-side registries and callbacks
 * once NeoFabKlient.onInitializeClient has run. Five listeners cover key mappings, menu screen
 * factories, HUD layers, client payload handlers and level loading. The @BeforeAll method adds all
 * of them and starts the client once for the whole class. Each test then reads a Fabric registry,
 * or fires a Fabric hook and checks the static lists the listeners fill.
 */
package de.calsator.neofab.neoforge.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.calsator.neofab.Bus;
import de.calsator.neofab.NeoFabKlient;
import de.calsator.neofab.neoforge.client.event.RegisterGuiLayersEvent;
import de.calsator.neofab.neoforge.client.event.RegisterKeyMappingsEvent;
import de.calsator.neofab.neoforge.client.event.RegisterMenuScreensEvent;
import de.calsator.neofab.neoforge.client.gui.VanillaGuiLayers;
import de.calsator.neofab.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import de.calsator.neofab.neoforge.event.level.LevelEvent;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** What mods register on the events NeoFabKlient posts at client start lands where the game reads it. */
class KlientRegistrierungTest {
    /**
     * A minimal payload whose fixed type id test:gruss is the key the handler is registered under,
     * so ClientPlayNetworking.receive can route a Gruss to it.
     */
    record Gruss(String text) implements CustomPacketPayload {
        static final Type<Gruss> TYP = new Type<>(Identifier.fromNamespaceAndPath("test", "gruss"));

        @Override
        public Type<Gruss> type() {
            return TYP;
        }
    }

    static final KeyMapping TASTE = new KeyMapping("key.test.oeffnen", 75, KeyMapping.Category.MISC);
    static final MenuType<?> MENUE = new MenuType<>(null, null);
    static final Screen BILDSCHIRM = new Screen(null) {
    };
    static final Identifier EBENE = Identifier.fromNamespaceAndPath("test", "anzeige");
    static final HudElement ZEICHNER = (grafik, tracker) -> { };
    /**
     * Both lists are shared by the listeners and the tests and are never cleared. The tests
     * compare them against exact one-element lists, so each hook may fire only once per run.
     */
    static final List<String> EMPFANGEN = new ArrayList<>();
    static final List<Object> WELTEN = new ArrayList<>();

    @BeforeAll
    static void klientStarten() {
        // The listeners are added before onInitializeClient is called at the end of this method,
        // since that call is what posts the registration events.
        Bus.GLOBAL.addListener(RegisterKeyMappingsEvent.class, e -> e.register(TASTE));
        Bus.GLOBAL.addListener(RegisterMenuScreensEvent.class, e -> e.register(MENUE, (m, inventar, titel) -> BILDSCHIRM));
        // Placing the layer above CROSSHAIR is what the order check in the first test verifies: in
        // HudElementRegistry.order the new id must sit directly after the crosshair. For example,
        // crosshair at index 3 puts EBENE at 4.
        Bus.GLOBAL.addListener(RegisterGuiLayersEvent.class, e -> e.registerAbove(VanillaGuiLayers.CROSSHAIR, EBENE, ZEICHNER));
        Bus.GLOBAL.addListener(RegisterClientPayloadHandlersEvent.class,
                e -> e.register(Gruss.TYP, (paket, kontext) -> EMPFANGEN.add(paket.text())));
        Bus.GLOBAL.addListener(LevelEvent.Load.class, e -> WELTEN.add(e.getLevel()));
        new NeoFabKlient().onInitializeClient();
    }

    @Test
    void tasteBildschirmUndHudEbeneKommenAn() {
        assertTrue(KeyMappingHelper.registered().contains(TASTE));
        // The registered factory ignores its menu, inventory and title arguments and always
        // returns BILDSCHIRM, so passing nulls is enough and assertSame checks identity.
        assertSame(BILDSCHIRM, RegisterMenuScreensEvent.erzeugen(MENUE, null, null, null));
        assertSame(ZEICHNER, HudElementRegistry.getElement(EBENE));
        List<Identifier> reihenfolge = HudElementRegistry.order();
        assertEquals(reihenfolge.indexOf(VanillaHudElements.CROSSHAIR) + 1, reihenfolge.indexOf(EBENE));
    }

    @Test
    void paketHandlerDesModsBekommtDasPaket() {
        // The context returns a null player. The handler only reads paket.text(), so the player is
        // never touched.
        ClientPlayNetworking.receive(new Gruss("hallo"), new ClientPlayNetworking.Context() {
            @Override
            public Minecraft client() {
                return Minecraft.getInstance();
            }

            @Override
            public LocalPlayer player() {
                return null;
            }
        });
        assertEquals(List.of("hallo"), EMPFANGEN);
    }

    @Test
    void neueKlientenweltWirdGeladenGemeldet() {
        // A fresh client level is passed to the Fabric level-change callback. The LevelEvent.Load
        // listener must then have received that same object, which equals-based list comparison
        // checks.
        var welt = new ClientLevel(Level.OVERWORLD);
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.invoker().afterLevelChange(Minecraft.getInstance(), welt);
        assertEquals(List.of(welt), WELTEN);
    }
}
