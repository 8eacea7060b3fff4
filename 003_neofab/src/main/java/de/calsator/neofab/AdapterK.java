/*
 * Reads the position, size, label, press handler and narration producer stored in a
 * Button.Builder, fetching each field by name through Ref.feld so callers need no access to the
 * builder's internals.
 */
package de.calsator.neofab;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** Zugriff auf die internen Felder eines Button.Builder. */
public final class AdapterK {
    private AdapterK() {}
    /**
     * A null from Ref.feld becomes 0, so a missing coordinate or size reads as zero instead of
     * failing on unboxing.
     */
    private static int i(Button.Builder b, String n) { Integer v = Ref.feld(b, n); return v == null ? 0 : v; }
    public static int knopfX(Button.Builder b) { return i(b, "x"); }
    public static int knopfY(Button.Builder b) { return i(b, "y"); }
    public static int knopfB(Button.Builder b) { return i(b, "width"); }
    public static int knopfH(Button.Builder b) { return i(b, "height"); }
    public static Component knopfText(Button.Builder b) {
        // Falls back to an empty component so callers never receive a null label.
        Component c = Ref.feld(b, "message"); return c == null ? Component.empty() : c;
    }
    public static Button.OnPress knopfDruck(Button.Builder b) {
        // Falls back to a handler that does nothing, so pressing a button built from this result
        // never meets a null handler.
        Button.OnPress h = Ref.feld(b, "onPress"); return h == null ? p -> {} : h;
    }
    /** Interner Erzähl-Erzeuger des Builders (Feld {@code createNarration}). */
    public static Object knopfErzaehl(Button.Builder b) { return Ref.feld(b, "createNarration"); }
}
