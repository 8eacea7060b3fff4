package de.calsator.neofab.neoforge.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Eine Handlung, die ein Werkzeug ausführen kann (scheren, bürsten, anzünden...). Je Name gibt es
 *  genau eine. */
public final class ItemAbility {
    private static final Map<String, ItemAbility> ALLE = new ConcurrentHashMap<>();

    private final String name;

    private ItemAbility(String name) {
        this.name = name;
    }

    public static ItemAbility get(String name) {
        return ALLE.computeIfAbsent(name, ItemAbility::new);
    }

    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return "ItemAbility[" + name + "]";
    }
}
