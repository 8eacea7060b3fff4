/*
 * Declares six ranged attributes in a deferred register under the "b7_survival" namespace and adds
 * them to EntityType.f_20532_ during attribute modification. The block break speed and fall damage
 * attributes are then read through value() and multiplied into the matching Forge events.
 * register() must be called with the mod event bus so that both the register and the modification
 * listener attach there, while the two multiplier listeners go on the global Forge bus. All state
 * is the static RegistryObjects, which resolve only after registration.
 */
package com.ixnovik.survival.port;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityAttributeModificationEvent;
import net.minecraftforge.event.entity.living.LivingFallEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registers the extra player attributes used by the survival mechanics and applies the
 * block break speed and fall damage multipliers through Forge events.
 */
public final class PortAttributes {

    private static final DeferredRegister<Attribute> ATTRIBUTES =
            DeferredRegister.create(Registries.f_256728_, "b7_survival");

    /** {@code player.block_break_speed} equivalent. */
    public static final RegistryObject<Attribute> BLOCK_BREAK_SPEED =
            ATTRIBUTES.register("player.block_break_speed",
                    () -> new RangedAttribute("attribute.name.player.block_break_speed", 1.0, 0.0, 1024.0).m_22084_(true));

    /** {@code generic.water_movement_efficiency} equivalent. */
    public static final RegistryObject<Attribute> WATER_MOVEMENT_EFFICIENCY =
            ATTRIBUTES.register("generic.water_movement_efficiency",
                    () -> new RangedAttribute("attribute.name.generic.water_movement_efficiency", 0.0, 0.0, 1.0).m_22084_(true));

    /** {@code generic.fall_damage_multiplier} equivalent. */
    public static final RegistryObject<Attribute> FALL_DAMAGE_MULTIPLIER =
            ATTRIBUTES.register("generic.fall_damage_multiplier",
                    () -> new RangedAttribute("attribute.name.generic.fall_damage_multiplier", 1.0, 0.0, 100.0).m_22084_(true));

    /** {@code generic.burning_time} equivalent (default 1). */
    public static final RegistryObject<Attribute> BURNING_TIME =
            ATTRIBUTES.register("generic.burning_time",
                    () -> new RangedAttribute("attribute.name.generic.burning_time", 1.0, 0.0, 1024.0).m_22084_(true));

    /** {@code player.sneaking_speed} equivalent. */
    public static final RegistryObject<Attribute> SNEAKING_SPEED =
            ATTRIBUTES.register("player.sneaking_speed",
                    () -> new RangedAttribute("attribute.name.player.sneaking_speed", 0.3, 0.0, 1.0).m_22084_(true));

    /** {@code generic.jump_strength} equivalent (base 0.42). */
    public static final RegistryObject<Attribute> JUMP_STRENGTH =
            ATTRIBUTES.register("generic.jump_strength",
                    () -> new RangedAttribute("attribute.name.generic.jump_strength", 0.42, 0.0, 32.0).m_22084_(true));

    private PortAttributes() {
    }

    /**
     * Must run before registration fires on the mod bus; otherwise the RegistryObjects never bind
     * and value() falls back to 0.0.
     */
    public static void register(IEventBus modEventBus) {
        ATTRIBUTES.register(modEventBus);

        // Add to players so attribute modifiers targeting these always work.
        modEventBus.addListener(PortAttributes::addToPlayers);

        // Apply the break speed and fall damage multipliers.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, PortAttributes::breakSpeed);
        MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, PortAttributes::fall);
    }

    private static void addToPlayers(EntityAttributeModificationEvent event) {
        for (RegistryObject<Attribute> rg : new RegistryObject[]{
                BLOCK_BREAK_SPEED, WATER_MOVEMENT_EFFICIENCY, FALL_DAMAGE_MULTIPLIER,
                BURNING_TIME, SNEAKING_SPEED, JUMP_STRENGTH
        }) {
            // The has check skips attributes another handler already added, so nothing is added
            // twice; rg.get() is safe here because this event fires after the register is
            // populated.
            if (!event.has(EntityType.f_20532_, rg.get())) {
                event.add(EntityType.f_20532_, rg.get());
            }
        }
    }

    /** Reads the instance value of {@code attribute}, or the default value if absent. */
    public static double value(LivingEntity entity, RegistryObject<Attribute> attribute) {
        // Three outcomes: the entity's instance value via m_22135_, the attribute's m_22082_ when
        // the entity has no instance, or 0.0 when the RegistryObject is not bound yet.
        AttributeInstance instance = attribute.isPresent() ? entity.m_21051_(attribute.get()) : null;
        return instance != null ? instance.m_22135_()
                : attribute.isPresent() ? attribute.get().m_22082_() : 0.0;
    }

    private static void breakSpeed(PlayerEvent.BreakSpeed event) {
        double multiplier = value(event.getEntity(), BLOCK_BREAK_SPEED);
        // The exact comparison with 1.0 skips the float round trip for the common unmodified case.
        if (multiplier != 1.0) {
            // Scales the current new speed rather than the original, so a multiplier of 1.5 turns
            // a speed of 4.0 into 6.0 after any earlier edits.
            event.setNewSpeed((float) (event.getNewSpeed() * multiplier));
        }
    }

    private static void fall(LivingFallEvent event) {
        // Only Player entities are scaled; other living entities keep their fall damage even if
        // they have the attribute.
        if (event.getEntity() instanceof Player player) {
            double multiplier = value(player, FALL_DAMAGE_MULTIPLIER);
            if (multiplier != 1.0) {
                // Multiplies into the existing multiplier: 1.0 with an attribute value of 0.5
                // gives 0.5, and 0 removes fall damage entirely.
                event.setDamageMultiplier((float) (event.getDamageMultiplier() * multiplier));
            }
        }
    }
}
