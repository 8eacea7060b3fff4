package de.calsator.neofab.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import de.calsator.neofab.neoforge.attachment.AttachmentType;
import de.calsator.neofab.neoforge.attachment.IAttachmentHolder;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

class AnhangTest {
    @Test
    void gesetzterAnhangWirdVomHalterGelesen() {
        var art = AttachmentType.builder(() -> 3).build();
        var halter = IAttachmentHolder.von(IAttachmentHolder.tabelle(new HashMap<>()));

        assertNull(halter.getExistingDataOrNull(art));
        assertEquals(3, halter.getData(art));
        assertEquals(3, halter.setData(art, 7));
        assertEquals(7, halter.getData(art));
    }
}
