/*
 * Holds the repair rules for a damaged item. kann accepts a single, damaged, breakable stack that
 * is not itself a repair kit, and records in a thread-local whether the item is simple. passt then
 * reads that flag, so it must run after kann on the same thread.
 */
package com.ixnovik.survival.inventory;

import java.util.Set;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/// Reparaturregeln für beschädigte Gegenstände im Raster.
public final class B7Reparatur {
    /**
     * Item ids of the repair kits. These items are never repair targets themselves, and non-simple
     * items accept only these as repair material.
     */
    private static final Set<Identifier> SETS = Set.of(
            Identifier.fromNamespaceAndPath("b7_survival", "firearm_repair_kit"),
            Identifier.fromNamespaceAndPath("b7_arsenal", "repair_kit"));

    /// Merkt sich je Thread, ob der zuletzt von kann() geprüfte Gegenstand zur
    /// einfachen Familie gehört; passt() liest diesen Wert.
    private static final ThreadLocal<Boolean> EINFACH =
            ThreadLocal.withInitial(() -> Boolean.TRUE);

    private B7Reparatur() {
    }

    /// Ein einzelner, beschädigter, zerbrechlicher Gegenstand, der selbst kein
    /// Reparaturset ist.
    public static boolean kann(ItemStack ausgangsstack) {
        if (ausgangsstack == null || ausgangsstack.isEmpty() || ausgangsstack.getCount() != 1
                || !ausgangsstack.isDamageableItem() || ausgangsstack.getDamageValue() <= 0
                || ausgangsstack.has(DataComponents.UNBREAKABLE)) {
            return false;
        }
        Identifier kuerzel = BuiltInRegistries.ITEM.getKey(ausgangsstack.getItem());
        if (SETS.contains(kuerzel)) {
            return false;
        }
        // Example: a path such as stone_axe sets the flag to true, so passt later requires an
        // identical id.
        EINFACH.set(einfach(kuerzel.getPath()));
        return true;
    }

    /// Stein-, Holz-, Primitiv- und Knochengegenstände.
    static boolean einfach(String schluessel) {
        return schluessel.startsWith("stone_") || schluessel.startsWith("wooden_")
                || schluessel.startsWith("primitive_") || schluessel.startsWith("bone_");
    }

    /// Einfache Gegenstände werden mit ihresgleichen repariert, alle anderen nur
    /// mit einem Reparaturset.
    public static boolean passt(Identifier kode, Object nenKode) {
        // Before any kann call on a thread the flag is true, so plain id equality is used.
        if (EINFACH.get().booleanValue()) {
            return kode.equals(nenKode);
        }
        return nenKode instanceof Identifier gast && SETS.contains(gast);
    }

}
