package de.calsator.neofab.neoforge.common;

import de.calsator.neofab.Bus;
import de.calsator.neofab.fml.ModList;
import de.calsator.neofab.neoforge.attachment.AttachmentType;
import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;
import de.calsator.neofab.neoforge.server.ServerLifecycleHooks;

import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;

/** Der Spiel-Bus: alle Spielereignisse laufen über NeoFabs globalen Bus. */
public final class NeoForge {
    public static final IEventBus EVENT_BUS = Bus.GLOBAL;

    static {
        // Die Lauscher gehören NeoFab, nicht der Mod, die den Spiel-Bus zuerst benutzt.
        var mod = ModList.aktiveModId();
        ModList.setAktiveModId("b7_neofab");
        try {
            // Der laufende Server wird verfolgt, sobald jemand den Spiel-Bus benutzt.
            ServerLifecycleHooks.verfolgen();
            // Anhänge gehen auf den neuen Spieler über, bevor die Mods ihn sehen.
            EVENT_BUS.addListener(EventPriority.HIGHEST, PlayerEvent.Clone.class,
                    e -> AttachmentType.beimKlonen(e.getOriginal(), e.getEntity(), e.isWasDeath()));
        } finally {
            ModList.setAktiveModId(mod);
        }
    }

    private NeoForge() {
    }
}
