// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.registry;

import com.mojang.serialization.Codec;

import de.ixvenia.dtccore.port.KineticWeapon;
import de.ixvenia.dtccore.port.PiercingWeapon;

import java.util.function.Supplier;

import net.minecraft.core.component.DataComponentType;

/** b7_core's item data components that other mods read and write. */
public final class ModDataComponents {
    private static final DataComponentType<Integer> TOOL_TIER_TYPE = DataComponentType.<Integer>builder().persistent(Codec.INT).build();
    private static final DataComponentType<KineticWeapon> KINETIC_WEAPON_TYPE = DataComponentType.<KineticWeapon>builder().build();
    private static final DataComponentType<PiercingWeapon> PIERCING_WEAPON_TYPE = DataComponentType.<PiercingWeapon>builder().build();

    /** The tier (1 to 6) of a tiered tool or weapon part. */
    public static final Supplier<DataComponentType<Integer>> TOOL_TIER = () -> TOOL_TIER_TYPE;
    public static final Supplier<DataComponentType<KineticWeapon>> KINETIC_WEAPON = () -> KINETIC_WEAPON_TYPE;
    public static final Supplier<DataComponentType<PiercingWeapon>> PIERCING_WEAPON = () -> PIERCING_WEAPON_TYPE;

    private ModDataComponents() {
    }
}
