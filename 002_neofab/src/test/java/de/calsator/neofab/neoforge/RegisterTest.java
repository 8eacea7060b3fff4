/*
 * Tests DeferredRegister. Entries supplied by name are bound only when a RegisterEvent for the
 * register's own registry key is posted on the mod bus it was attached to. After that they can be
 * read through the entry, through NeoForgeRegistries.eintraege and through AttachmentType.byId.
 * The tests also cover rejection of duplicate names, a second bus attachment and late
 * registrations, and check that block registers come before item registers in registration order.
 */
package de.calsator.neofab.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.calsator.neofab.neoforge.attachment.AttachmentType;
import de.calsator.neofab.neoforge.registries.DeferredRegister;
import de.calsator.neofab.neoforge.registries.NeoForgeRegistries;
import de.calsator.neofab.neoforge.registries.RegisterEvent;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.BusBuilder;

import org.junit.jupiter.api.Test;

class RegisterTest {
    @Test
    void aufgeschobenerEintragIstNachDerRegistrierungDa() {
        var register = DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "probe");
        var art = AttachmentType.builder(() -> 0).build();
        var eintrag = register.register("zaehler", () -> art);
        var modBus = BusBuilder.builder().build();
        register.register(modBus);
        // Attaching to the bus alone does not bind the entry; binding waits for the matching
        // RegisterEvent.
        assertFalse(eintrag.isBound());

        modBus.post(new RegisterEvent(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, null));

        assertSame(art, eintrag.get());
        // The id combines the register's namespace "probe" with the entry name "zaehler".
        var id = Identifier.fromNamespaceAndPath("probe", "zaehler");
        assertSame(art, NeoForgeRegistries.eintraege(NeoForgeRegistries.Keys.ATTACHMENT_TYPES).get(id));
        assertTrue(AttachmentType.byId(id) == art);
    }

    @Test
    void doppelteUndVerspaeteteEintraegeWerdenAbgewiesenFremdeRegistrierungBindetNicht() {
        var register = DeferredRegister.create(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "probe2");
        var eintrag = register.register("a", () -> AttachmentType.builder(() -> 0).build());
        // A second "a" in the same register throws IllegalArgumentException, whatever its
        // supplier.
        assertThrows(IllegalArgumentException.class, () -> register.register("a", () -> AttachmentType.builder(() -> 1).build()));
        var modBus = BusBuilder.builder().build();
        register.register(modBus);
        // A register attaches to a bus only once; the second attach throws IllegalStateException.
        assertThrows(IllegalStateException.class, () -> register.register(modBus));

        // A RegisterEvent for a different registry key leaves the entry unbound.
        modBus.post(new RegisterEvent(NeoForgeRegistries.Keys.GLOBAL_LOOT_MODIFIER_SERIALIZERS, null));
        assertFalse(eintrag.isBound());
        modBus.post(new RegisterEvent(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, null));
        assertTrue(eintrag.isBound());
        // Posting the event again does not throw, but once its registry's event has fired, the
        // register rejects new names with IllegalStateException.
        modBus.post(new RegisterEvent(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, null));
        assertThrows(IllegalStateException.class, () -> register.register("b", () -> AttachmentType.builder(() -> 2).build()));
    }

    @Test
    void bloeckeWerdenVorDenGegenstaendenRegistriert() {
        // Items are created before blocks, so the check shows that registration order does not
        // follow creation order.
        DeferredRegister.createItems("probe");
        DeferredRegister.createBlocks("probe");

        // The filter keeps only BLOCK and ITEM, so just their relative order is compared, whatever
        // other keys registerReihenfolge holds.
        assertEquals(List.of(Registries.BLOCK, Registries.ITEM), DeferredRegister.registerReihenfolge().stream()
                .filter(k -> k == Registries.BLOCK || k == Registries.ITEM).toList());
    }
}
