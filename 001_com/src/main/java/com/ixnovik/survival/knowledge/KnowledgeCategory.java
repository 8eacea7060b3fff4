/*
 * The four groups the knowledge series are sorted into, in the order the screens list them. Each
 * has a translation key beside its series' keys.
 */
package com.ixnovik.survival.knowledge;

import java.util.Locale;

public enum KnowledgeCategory {
    WEAPONS,
    EQUIPMENT,
    TECHNOLOGY,
    SUPPLIES;

    public String translationKey() {
        // For example, SUPPLIES gives knowledge.category.b7_survival.supplies.
        return "knowledge.category.b7_survival." + name().toLowerCase(Locale.ROOT);
    }
}
