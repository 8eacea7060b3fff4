/*
 * Maps weapon classes to the combat series that belong to them, using a fixed table built once
 * when the class loads. Only nine of the eighteen series appear in the table, and several weapon
 * classes can share one series. seriesFor is a read-only lookup.
 */
package com.ixnovik.survival.specialbook;

import com.ixnovik.survival.weapon.WeaponClass;

import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

/** Maps weapon classes to their thematic special-book series. */
public final class SpecialBookWeaponStyleResolver {
    private static final Map<WeaponClass, SpecialBookSeries> BY_CLASS;

    static {
        final EnumMap<WeaponClass, SpecialBookSeries> map =
                new EnumMap<>(WeaponClass.class);
        put(map, SpecialBookSeries.LETZTE_RUNDE, WeaponClass.FIST);
        put(map, SpecialBookSeries.STOCK_UND_HALTUNG, WeaponClass.CLUB);
        put(map, SpecialBookSeries.WUCHT_MIT_MASS,
                WeaponClass.MACE, WeaponClass.HAMMER);
        put(map, SpecialBookSeries.AUF_ABSTAND,
                WeaponClass.SPEAR, WeaponClass.TRIDENT);
        put(map, SpecialBookSeries.BOGENMASS,
                WeaponClass.BOW, WeaponClass.CROSSBOW);
        put(map, SpecialBookSeries.FAUSTFEUER, WeaponClass.PISTOL);
        put(map, SpecialBookSeries.FERNWIRKUNG, WeaponClass.SNIPER);
        put(map, SpecialBookSeries.HAUS_FUER_HAUS, WeaponClass.SHOTGUN);
        put(map, SpecialBookSeries.FEUERDISZIPLIN,
                WeaponClass.RIFLE, WeaponClass.SUBMACHINE_GUN,
                WeaponClass.MACHINE_GUN);
        // Map.copyOf makes the published table unmodifiable; the working EnumMap is not kept.
        BY_CLASS = Map.copyOf(map);
    }

    private SpecialBookWeaponStyleResolver() {}

    /**
     * Weapon classes missing from the table, such as any not listed above, give an empty result.
     */
    public static Optional<SpecialBookSeries> seriesFor(WeaponClass weaponClass) {
        return Optional.ofNullable(BY_CLASS.get(weaponClass));
    }

    private static void put(
            EnumMap<WeaponClass, SpecialBookSeries> map,
            SpecialBookSeries series,
            WeaponClass... classes) {
        for (WeaponClass weaponClass : classes) {
            // EnumMap.put returns the previous value, so a weapon class listed under two series
            // throws during class loading. Assigning HAMMER to STOCK_UND_HALTUNG as well as
            // WUCHT_MIT_MASS would fail here.
            if (map.put(weaponClass, series) != null) {
                throw new IllegalStateException(
                        "weapon class has multiple special-book styles: " + weaponClass);
            }
        }
    }
}
