// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;

/** Keys of the game's damage type tags. */
public final class DamageTypeTags {
    public static final TagKey<net.minecraft.world.damagesource.DamageType> BYPASSES_ARMOR = create("bypasses_armor");
    public static final TagKey<net.minecraft.world.damagesource.DamageType> BYPASSES_EFFECTS = create("bypasses_effects");
    public static final TagKey<net.minecraft.world.damagesource.DamageType> BYPASSES_INVULNERABILITY = create("bypasses_invulnerability");
    public static final TagKey<net.minecraft.world.damagesource.DamageType> BYPASSES_RESISTANCE = create("bypasses_resistance");
    public static final TagKey<net.minecraft.world.damagesource.DamageType> IS_DROWNING = create("is_drowning");
    public static final TagKey<net.minecraft.world.damagesource.DamageType> IS_FALL = create("is_fall");
    public static final TagKey<net.minecraft.world.damagesource.DamageType> IS_FIRE = create("is_fire");
    public static final TagKey<net.minecraft.world.damagesource.DamageType> IS_FREEZING = create("is_freezing");
    public static final TagKey<net.minecraft.world.damagesource.DamageType> IS_PLAYER_ATTACK = create("is_player_attack");
    public static final TagKey<net.minecraft.world.damagesource.DamageType> IS_PROJECTILE = create("is_projectile");

    private DamageTypeTags() {
    }

    private static TagKey<net.minecraft.world.damagesource.DamageType> create(String name) {
        // Keys are not interned here as they are in Minecraft's TagKey.create, so two equal damage
        // type tag keys may be different objects; compare them with equals.
        return TagKey.create(Registries.DAMAGE_TYPE, Identifier.withDefaultNamespace(name));
    }
}
