// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

/** The attributes this program reads and modifies, with their vanilla defaults and ranges; those the client uses sync to it. */
public final class Attributes {
    public static final Holder<Attribute> ARMOR = register("armor", 0, 0, 30, true);
    public static final Holder<Attribute> ARMOR_TOUGHNESS = register("armor_toughness", 0, 0, 20, true);
    public static final Holder<Attribute> ATTACK_DAMAGE = register("attack_damage", 2, 0, 2048, false);
    public static final Holder<Attribute> ATTACK_KNOCKBACK = register("attack_knockback", 0, 0, 5, false);
    public static final Holder<Attribute> ATTACK_SPEED = register("attack_speed", 4, 0, 1024, true);
    public static final Holder<Attribute> BURNING_TIME = register("burning_time", 1, 0, 1024, true);
    public static final Holder<Attribute> FALL_DAMAGE_MULTIPLIER = register("fall_damage_multiplier", 1, 0, 100, true);
    public static final Holder<Attribute> JUMP_STRENGTH = register("jump_strength", 0.42, 0, 32, true);
    public static final Holder<Attribute> KNOCKBACK_RESISTANCE = register("knockback_resistance", 0, 0, 1, false);
    public static final Holder<Attribute> MAX_HEALTH = register("max_health", 20, 1, 1024, true);
    public static final Holder<Attribute> MOVEMENT_SPEED = register("movement_speed", 0.7, 0, 1024, true);
    public static final Holder<Attribute> SNEAKING_SPEED = register("sneaking_speed", 0.3, 0, 1, true);
    public static final Holder<Attribute> WATER_MOVEMENT_EFFICIENCY = register("water_movement_efficiency", 0, 0, 1, true);

    private Attributes() {
    }

    /**
     * Holder.direct wraps an attribute that no registry holds, unlike the game, which registers
     * each attribute in the attribute registry and gives out a registry reference holder.
     */
    private static Holder<Attribute> register(String name, double defaultValue, double min, double max, boolean syncable) {
        return Holder.direct(new RangedAttribute("attribute.name." + name, defaultValue, min, max).setSyncable(syncable));
    }
}
