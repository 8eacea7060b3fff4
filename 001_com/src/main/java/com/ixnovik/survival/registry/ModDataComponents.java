/*
 * Registers the item data components that carry per-stack state: water container contents, armor
 * modifications and quality, equipment quality, firearm durability, pocket contents, recovery
 * markers, motor fuel and baton charge. Every component is saved with its codec, sent to clients
 * with its stream codec and caches its encoded form. The three Integer components bound their
 * values through ExtraCodecs.intRange when saved or loaded, while their VAR_INT network codec
 * applies no range check; for example a motor fuel of 901 fails to save or load, yet VAR_INT would
 * still encode it.
 */
package com.ixnovik.survival.registry;

import com.ixnovik.survival.data.ArmorModificationData;
import com.ixnovik.survival.data.WaterContainerData;
import com.ixnovik.survival.equipment.ArmorQualityData;
import com.ixnovik.survival.equipment.PocketContentsData;
import com.ixnovik.survival.recovery.RecoveryMarkerIdentity;
import com.ixnovik.survival.weapon.FirearmDurabilityData;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.util.ExtraCodecs;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.neoforge.registries.DeferredHolder;
import de.calsator.neofab.neoforge.registries.DeferredRegister;

public final class ModDataComponents {
    /**
     * Entries are only queued; each component's builder lambda runs when the register fires on the
     * mod bus, and get on a holder fails before then.
     */
    private static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "b7_survival");

    /**
     * cacheEncoding keeps each value's encoded form so that saving or syncing an equal value again
     * skips re-encoding.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<WaterContainerData>>
            WATER_CONTAINER = COMPONENTS.registerComponentType("water_container", builder -> builder
                    .persistent(WaterContainerData.CODEC)
                    .networkSynchronized(WaterContainerData.STREAM_CODEC)
                    .cacheEncoding());

    public static final DeferredHolder<DataComponentType<?>, DataComponentType<ArmorModificationData>>
            ARMOR_MODIFICATIONS = COMPONENTS.registerComponentType("armor_modifications", builder -> builder
                    .persistent(ArmorModificationData.CODEC)
                    .networkSynchronized(ArmorModificationData.STREAM_CODEC)
                    .cacheEncoding());

    /** Per-stack equipment quality level, 1..6. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>>
            EQUIPMENT_QUALITY = COMPONENTS.registerComponentType("equipment_quality", builder -> builder
                    .persistent(ExtraCodecs.intRange(1, 6))
                    .networkSynchronized(ByteBufCodecs.VAR_INT)
                    .cacheEncoding());

    /** Rolled armour quality levels. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<ArmorQualityData>>
            ARMOR_QUALITY_BASIS = COMPONENTS.registerComponentType("armor_quality_basis", builder -> builder
                    .persistent(ArmorQualityData.CODEC)
                    .networkSynchronized(ArmorQualityData.STREAM_CODEC)
                    .cacheEncoding());

    public static final DeferredHolder<DataComponentType<?>, DataComponentType<FirearmDurabilityData>>
            FIREARM_DURABILITY = COMPONENTS.registerComponentType("firearm_durability", builder -> builder
                    .persistent(FirearmDurabilityData.CODEC)
                    .networkSynchronized(FirearmDurabilityData.STREAM_CODEC)
                    .cacheEncoding());

    /**
     * Motor fuel and baton charge further down also call ignoreSwapAnimation, so changing those
     * values on a held stack does not replay the item's equip animation; the other components do
     * not opt out.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<PocketContentsData>>
            POCKET_CONTENTS = COMPONENTS.registerComponentType("pocket_contents", builder -> builder
                    .persistent(PocketContentsData.CODEC)
                    .networkSynchronized(PocketContentsData.STREAM_CODEC)
                    .cacheEncoding());

    /** Stack-specific identity used for recovery. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<RecoveryMarkerIdentity>>
            RECOVERY_MARKER = COMPONENTS.registerComponentType("recovery_marker", builder -> builder
                    .persistent(RecoveryMarkerIdentity.CODEC)
                    .networkSynchronized(RecoveryMarkerIdentity.STREAM_CODEC)
                    .cacheEncoding());

    /** Motor fuel, 0..900. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>>
            MOTOR_FUEL = COMPONENTS.registerComponentType("motor_fuel", builder -> builder
                    .persistent(ExtraCodecs.intRange(0, 900))
                    .networkSynchronized(ByteBufCodecs.VAR_INT)
                    .cacheEncoding()
                    .ignoreSwapAnimation());

    /** Stored baton charge, 0..4. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>>
            PRACTICAL_BATON_CHARGE = COMPONENTS.registerComponentType("practical_baton_charge", builder -> builder
                    .persistent(ExtraCodecs.intRange(0, 4))
                    .networkSynchronized(ByteBufCodecs.VAR_INT)
                    .cacheEncoding()
                    .ignoreSwapAnimation());

    private ModDataComponents() {}

    /**
     * Hooks the register onto the mod event bus; until its registry event runs, none of these
     * component types exist.
     */
    public static void register(IEventBus modEventBus) {
        COMPONENTS.register(modEventBus);
    }
}
