/*
 * Checks a key mapping built through BrueckeK.neuTasteMod with a SHIFT modifier and in-game
 * context. Its saved text must carry the modifier and its context must be kept.
 * TastenZusatz.gleich must report a clash with a plain mapping on the same key but not with one on
 * a different key.
 */
package de.calsator.neofab;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.platform.InputConstants;

import de.calsator.neofab.neoforge.client.settings.KeyConflictContext;
import de.calsator.neofab.neoforge.client.settings.KeyModifier;

import net.minecraft.client.KeyMapping;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

class TastenZusatzTest {
    @Test
    void belegungMitZusatztasteZeigtIhnImTextUndKollidiertWieTastenZusatzSagt() {
        var mitShift = BrueckeK.neuTasteMod("key.probe.a", KeyConflictContext.IN_GAME, KeyModifier.SHIFT,
                InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_K, KeyMapping.Category.MISC);
        // A plain vanilla mapping on the same K key with no modifier or context attached, used as
        // the clashing partner.
        var ohne = new KeyMapping("key.probe.b", InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_K, KeyMapping.Category.MISC);
        var andereTaste = BrueckeK.neuTasteMod("key.probe.c", KeyConflictContext.IN_GAME, KeyModifier.SHIFT,
                InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_J, KeyMapping.Category.MISC);

        // The saved text is the vanilla key name followed by a colon and the modifier name:
        // "key.keyboard.k" becomes "key.keyboard.k:SHIFT".
        assertEquals("key.keyboard.k:SHIFT", TastenZusatz.speicherText(mitShift, "key.keyboard.k"));
        assertEquals(KeyConflictContext.IN_GAME, TastenZusatz.kontext(mitShift));
        // Gleiche Taste im Spiel: die Belegung ohne Zusatztaste kollidiert; eine andere Taste nicht.
        assertEquals(Boolean.TRUE, TastenZusatz.gleich(mitShift, ohne));
        // gleich returns a boxed Boolean, so the expected values are Boolean constants rather than
        // plain true or false.
        assertEquals(Boolean.FALSE, TastenZusatz.gleich(mitShift, andereTaste));
    }
}
