package de.calsator.neofab.fml;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * Nachrichten zwischen Mods: während {@code InterModEnqueueEvent} schickt eine Mod mit
 * {@link #sendTo} etwas an eine andere, die es während {@code InterModProcessEvent} mit
 * {@link #getMessages} abholt. Abgeholte Nachrichten sind danach fort.
 */
public final class InterModComms {
    /** Eine Nachricht: Absender, Empfänger, Methode und der Lieferant des Inhalts. */
    public record IMCMessage(String senderModId, String modId, String method, Supplier<?> messageSupplier) {
    }

    private static final List<IMCMessage> NACHRICHTEN = new ArrayList<>();

    private InterModComms() {
    }

    /** Schickt eine Nachricht an {@code modId}; Absender ist die Mod, die NeoFab gerade lädt. */
    public static boolean sendTo(String modId, String method, Supplier<?> thing) {
        return sendTo(ModList.aktiveModId(), modId, method, thing);
    }

    public static boolean sendTo(String senderModId, String modId, String method, Supplier<?> thing) {
        synchronized (NACHRICHTEN) {
            NACHRICHTEN.add(new IMCMessage(senderModId, modId, method, thing));
        }
        return true;
    }

    /** Holt die Nachrichten an {@code modId}, deren Methode passt, und entfernt sie. */
    public static Stream<IMCMessage> getMessages(String modId, Predicate<String> methodMatcher) {
        var treffer = new ArrayList<IMCMessage>();
        synchronized (NACHRICHTEN) {
            var it = NACHRICHTEN.iterator();
            while (it.hasNext()) {
                var n = it.next();
                if (n.modId().equals(modId) && methodMatcher.test(n.method())) {
                    treffer.add(n);
                    it.remove();
                }
            }
        }
        return treffer.stream();
    }

    public static Stream<IMCMessage> getMessages(String modId) {
        return getMessages(modId, m -> true);
    }
}
