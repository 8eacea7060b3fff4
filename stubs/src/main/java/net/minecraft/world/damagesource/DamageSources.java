// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.damagesource;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;

/** Makes the damage sources of a level. */
public class DamageSources {
    private final DamageSource generic = new DamageSource(DamageTypes.GENERIC);
    private final DamageSource onFire = new DamageSource(DamageTypes.ON_FIRE);
    private final DamageSource starve = new DamageSource(DamageTypes.STARVE);
    private final DamageSource dryOut = new DamageSource(DamageTypes.DRY_OUT);
    private final DamageSource freeze = new DamageSource(DamageTypes.FREEZE);

    /**
     * The game looks the type up in the damage type registry and fails on an unregistered key;
     * this stub wraps any key without a lookup.
     */
    public DamageSource source(ResourceKey<DamageType> type) { return new DamageSource(type); }

    public DamageSource generic() { return generic; }

    public DamageSource onFire() { return onFire; }

    public DamageSource starve() { return starve; }

    public DamageSource dryOut() { return dryOut; }

    public DamageSource freeze() { return freeze; }

    public DamageSource mobAttack(LivingEntity mob) { return new DamageSource(DamageTypes.MOB_ATTACK, mob); }

    public DamageSource arrow(AbstractArrow arrow, Entity owner) { return new DamageSource(DamageTypes.ARROW, arrow, owner); }

    public DamageSource playerAttack(Player player) { return new DamageSource(DamageTypes.PLAYER_ATTACK, player); }
}
