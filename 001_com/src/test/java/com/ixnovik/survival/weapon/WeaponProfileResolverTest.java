/*
 * Tests WeaponProfileResolver against one weapon profile, decoded from JSON and installed as the
 * data map entry for the shared gun item. The profile has a base definition and one variant keyed
 * by GunId value. Resolving picks the variant from the stack's GunId and reports status, evidence,
 * tier, mod slots and native values. The same profile then supplies the default tier when
 * FirearmDurabilityStacks.prepare stamps a gun that has no quality.
 */
package com.ixnovik.survival.weapon;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonParser;
import com.ixnovik.survival.Programm;
import com.ixnovik.survival.registry.DtcDataMaps;
import com.ixnovik.survival.registry.ModDataComponents;
import com.mojang.serialization.JsonOps;

import de.calsator.neofab.DatenKarten;

import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class WeaponProfileResolverTest {
    /**
     * The native stats fragment is shared by the definition and the variant. The variant's copy
     * swaps its evidence to ak47 audit, so the result shows which of the two was used.
     */
    private static final String STATS = "\"native_stats\": {\"damage\": 6.0, \"source_resource\": \"guns/ak47.json\","
            + " \"source_sha256\": \"" + "ab".repeat(32) + "\"}, \"audit_evidence\": \"test\"";
    /**
     * The definition has tier 2 and no mod slots, while the ak47 variant has tier 4, two slots and
     * two allowed categories. The test's numbers must therefore come from the variant.
     */
    private static final String PROFILE = "{\"schema_version\": 1, \"audit_evidence\": \"test\", \"variant_component_key\": \"GunId\","
            + " \"definition\": {\"weapon_class\": \"rifle\", \"default_tier\": 2, \"item_mod_slot_cap\": 0,"
            + " \"allowed_mod_categories\": [], \"native_value_policy\": \"resource_snapshot_read_only\","
            + " \"native_mod_policy\": \"external_read_only\", " + STATS + "},"
            + " \"variants\": {\"tacz:ak47\": {\"weapon_class\": \"rifle\", \"default_tier\": 4, \"item_mod_slot_cap\": 2,"
            + " \"allowed_mod_categories\": [\"optic\", \"muzzle\"], \"native_value_policy\": \"resource_snapshot_read_only\","
            + " \"native_mod_policy\": \"dtc_profile_slots\", " + STATS.replace("\"test\"", "\"ak47 audit\"") + "}}}";

    @Test
    void aGunsVariantIsChosenByItsGunIdAndGivesItsTierSlotsAndValues() {
        new Programm();
        var id = Identifier.parse("tacz:modern_kinetic_gun");
        // The data map entry as the data pack loader hands it over.
        var profile = WeaponProfile.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(PROFILE)).getOrThrow();
        DatenKarten.setzen(DtcDataMaps.WEAPON, Map.of(ResourceKey.create(Registries.ITEM, id), profile));

        // A stack with no custom data has no GunId and gives MISSING_VARIANT_ID. An m4a1 GunId
        // that is not among the variants gives UNKNOWN_VARIANT.
        assertEquals(WeaponResolution.Status.MISSING_VARIANT_ID, WeaponProfileResolver.resolve(new ItemStack(FirearmDurabilityTest.GUN)).status());
        assertEquals(WeaponResolution.Status.UNKNOWN_VARIANT, WeaponProfileResolver.resolve(FirearmDurabilityTest.gun("tacz:m4a1", 2)).status());
        // The stack's quality of 9 does not change the reported tier, which is the variant's 4.
        var gun = FirearmDurabilityTest.gun("tacz:ak47", 9);
        gun.set(DataComponents.MAX_DAMAGE, 320);
        gun.set(DataComponents.DAMAGE, 20);
        var resolution = WeaponProfileResolver.resolve(gun);
        assertEquals(WeaponResolution.Status.ACTIVE, resolution.status());
        assertEquals("ak47 audit", resolution.evidence());
        assertEquals(4, resolution.tier());
        assertEquals(2, resolution.modSlots());
        // Remaining durability is the maximum less the damage: 320 - 20 = 300.
        assertEquals(300, resolution.nativeValues().orElseThrow().remainingDurability());
        // The 6.0 comes from the damage field in the variant's native_stats.
        assertEquals(6.0, resolution.nativeValues().orElseThrow().auditedExternalSnapshot().orElseThrow().damage().orElseThrow());

        // A gun with no quality of its own is stamped at its profile's default tier.
        var fresh = FirearmDurabilityTest.gun("tacz:ak47", 0);
        fresh.remove(ModDataComponents.EQUIPMENT_QUALITY.get());
        // The stamp takes quality 4 from the variant's default_tier. Its maximum of 320 fits the
        // other stamps in these tests, 40 per quality step between the 280 at 3 and the 400 at 6.
        assertEquals(new FirearmDurabilityData("tacz:ak47", 4, 320, false),
                FirearmDurabilityStacks.prepare(fresh).orElseThrow().stamp());
    }
}
