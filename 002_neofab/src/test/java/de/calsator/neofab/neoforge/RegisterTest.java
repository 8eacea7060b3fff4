package de.calsator.neofab.neoforge;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.calsator.neofab.neoforge.attachment.AttachmentType;
import de.calsator.neofab.neoforge.registries.DeferredRegister;
import de.calsator.neofab.neoforge.registries.NeoForgeRegistries;
import de.calsator.neofab.neoforge.registries.RegisterEvent;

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
        assertFalse(eintrag.isBound());

        modBus.post(new RegisterEvent(NeoForgeRegistries.Keys.ATTACHMENT_TYPES, null));

        assertSame(art, eintrag.get());
        var id = Identifier.fromNamespaceAndPath("probe", "zaehler");
        assertSame(art, NeoForgeRegistries.eintraege(NeoForgeRegistries.Keys.ATTACHMENT_TYPES).get(id));
        assertTrue(AttachmentType.byId(id) == art);
    }
}
