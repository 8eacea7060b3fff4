// Stand-in for Fabric Loader / Fabric API (host), not its code: only the members this program calls.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.resources.Identifier;

/**
 * The HUD's elements in drawing order. The vanilla elements are not drawn here; an element
 * attached next to one is placed relative to its id, which is kept in the order once named.
 */
public final class HudElementRegistry {
    private static final List<Identifier> ORDER = new ArrayList<>();
    private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    private HudElementRegistry() {
    }

    public static synchronized void addFirst(Identifier id, HudElement element) {
        add(0, id, element);
    }

    public static synchronized void addLast(Identifier id, HudElement element) {
        add(ORDER.size(), id, element);
    }

    public static synchronized void attachElementBefore(Identifier beforeThis, Identifier id, HudElement element) {
        add(place(beforeThis), id, element);
    }

    public static synchronized void attachElementAfter(Identifier afterThis, Identifier id, HudElement element) {
        add(place(afterThis) + 1, id, element);
    }

    /**
     * Replaces the element with this id by what the replacer makes of the current one; a vanilla
     * element, which the stand-in does not draw, is handed over as one that draws nothing.
     */
    public static synchronized void replaceElement(Identifier id, Function<HudElement, HudElement> replacer) {
        place(id);
        ELEMENTS.put(id, replacer.apply(ELEMENTS.getOrDefault(id, (graphics, deltaTracker) -> {
        })));
    }

    /** The element registered under this id, or null. */
    public static synchronized HudElement getElement(Identifier id) {
        return ELEMENTS.get(id);
    }

    /** The ids in drawing order. */
    public static synchronized List<Identifier> order() {
        return List.copyOf(ORDER);
    }

    private static int place(Identifier id) {
        int index = ORDER.indexOf(id);
        if (index < 0) {
            ORDER.add(id);
            index = ORDER.size() - 1;
        }
        return index;
    }

    private static void add(int index, Identifier id, HudElement element) {
        if (ELEMENTS.containsKey(id)) throw new IllegalArgumentException("HUD element " + id + " is already registered");
        ORDER.add(index, id);
        ELEMENTS.put(id, element);
    }
}
