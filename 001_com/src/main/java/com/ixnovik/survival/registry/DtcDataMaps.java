/*
 * Declares five data map types that attach data-loaded profiles to registry entries: consumable,
 * armor, gear-mod and weapon profiles keyed by item, and water-source profiles keyed by block.
 * Each type decodes its values with the profile's CODEC and reuses the same codec to send them to
 * clients. Values can only be loaded for a type once register has passed it to the data map
 * registration event.
 */
package com.ixnovik.survival.registry;

import com.ixnovik.survival.data.ArmorProfile;
import com.ixnovik.survival.data.ConsumableProfile;
import com.ixnovik.survival.data.GearModProfile;
import com.ixnovik.survival.data.WaterSourceProfile;
import com.ixnovik.survival.weapon.WeaponProfile;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import de.calsator.neofab.neoforge.registries.datamaps.DataMapType;
import de.calsator.neofab.neoforge.registries.datamaps.RegisterDataMapTypesEvent;

public final class DtcDataMaps {
    /**
     * The true given to synced marks this map as mandatory for connecting clients, so a client
     * without the type cannot join; the other four maps are built the same way.
     */
    public static final DataMapType<Item, ConsumableProfile> CONSUMABLE = DataMapType.builder(
            id("consumable_profile"),
            Registries.ITEM,
            ConsumableProfile.CODEC
    ).synced(ConsumableProfile.CODEC, true).build();

    public static final DataMapType<Item, ArmorProfile> ARMOR = DataMapType.builder(
            id("armor_profile"),
            Registries.ITEM,
            ArmorProfile.CODEC
    ).synced(ArmorProfile.CODEC, true).build();

    public static final DataMapType<Item, GearModProfile> GEAR_MOD = DataMapType.builder(
            id("gear_mod_profile"),
            Registries.ITEM,
            GearModProfile.CODEC
    ).synced(GearModProfile.CODEC, true).build();

    public static final DataMapType<Item, WeaponProfile> WEAPON = DataMapType.builder(
            id("weapon_profile"),
            Registries.ITEM,
            WeaponProfile.CODEC
    ).synced(WeaponProfile.CODEC, true).build();

    public static final DataMapType<Block, WaterSourceProfile> WATER_SOURCE = DataMapType.builder(
            id("water_source_profile"),
            Registries.BLOCK,
            WaterSourceProfile.CODEC
    ).synced(WaterSourceProfile.CODEC, true).build();

    private DtcDataMaps() {
    }

    /**
     * Builds every id in the b7_survival namespace, the same namespace the other registers use, so
     * the data files for these maps are looked up under that namespace.
     */
    private static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath("b7_survival", path);
    }

    /**
     * A type left out here is never registered, so no values for it are loaded or synced.
     */
    public static void register(RegisterDataMapTypesEvent event) {
        event.register(CONSUMABLE);
        event.register(ARMOR);
        event.register(GEAR_MOD);
        event.register(WEAPON);
        event.register(WATER_SOURCE);
    }
}
