package com.ixnovik.survival.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.calsator.neofab.Bruecke2K;
import de.calsator.neofab.TastenZusatz;
import de.calsator.neofab.neoforge.client.settings.KeyConflictContext;
import de.calsator.neofab.neoforge.client.settings.KeyModifier;

import net.minecraft.client.KeyMapping;

import org.junit.jupiter.api.Test;

/** The bulk inventory keys the client registers carry their Alt modifier and the GUI context. */
class InventoryBulkKeysTest {
    @Test
    void restockCarriedIsAltOnTheTakeAllKeyInScreensAndDoesNotClashWithIt() {
        ClientStart.client();
        var takeAll = KeyMapping.get("key.b7_survival.inventory.take_all");
        var restockCarried = KeyMapping.get("key.b7_survival.inventory.restock_carried");

        assertEquals(KeyModifier.ALT, TastenZusatz.modifikator(restockCarried));
        assertEquals(KeyConflictContext.GUI, TastenZusatz.kontext(restockCarried));
        assertEquals(false, takeAll.same(restockCarried));
    }

    @Test
    void aBulkKeyReboundWithAnotherModifierKeepsItThroughTheOptionsFile() {
        var client = ClientStart.client();
        var depositAll = KeyMapping.get("key.b7_survival.inventory.deposit_all");
        Bruecke2K.tasteSetzen(depositAll, KeyModifier.SHIFT, depositAll.getKey());
        client.options.save();

        // The next start: the mapping comes with its default modifier, then the options file is read.
        Bruecke2K.tasteSetzen(depositAll, KeyModifier.ALT, depositAll.getKey());
        client.options.load();

        assertEquals(KeyModifier.SHIFT, TastenZusatz.modifikator(depositAll));
    }
}
