// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.entity.projectile.arrow;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * An arrow: it flies straight along its motion (no gravity or drag), and each tick it hits the
 * first block or entity on that way; an entity hit hurts by its speed times its base damage, a
 * block hit stops it there.
 */
public abstract class AbstractArrow extends Projectile {
    private double baseDamage = 2.0;
    private ItemStack firedFromWeapon;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    /** Shot by the owner from its eyes, carrying a copy of the weapon it was fired from. */
    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level,
                            ItemStack pickupItemStack, ItemStack firedFromWeapon) {
        this(type, level);
        setPos(owner.getX(), owner.getEyeY() - 0.1, owner.getZ());
        this.firedFromWeapon = firedFromWeapon == null ? null : firedFromWeapon.copy();
        setOwner(owner);
    }

    /** The game's arrow sets who may pick it up here; the stand-in's keeps the owner only. */
    @Override
    public void setOwner(Entity owner) {
        super.setOwner(owner);
    }

    public ItemStack getWeaponItem() { return firedFromWeapon; }

    @Override
    public void tick() {
        super.tick();
        Vec3 from = position();
        Vec3 to = from.add(getDeltaMovement());
        HitResult hit = level().clip(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (hit.getType() != HitResult.Type.MISS) to = hit.getLocation();
        EntityHitResult entityHit = ProjectileUtil.getEntityHitResult(this, from, to,
                getBoundingBox().expandTowards(getDeltaMovement()).inflate(1.0),
                target -> target != getOwner() && target.isPickable(), from.distanceToSqr(to));
        if (entityHit != null) hit = entityHit;
        if (hit.getType() != HitResult.Type.MISS) {
            onHit(hit);
        } else {
            setPos(to);
        }
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        super.onHitEntity(result);
        Entity target = result.getEntity();
        float speed = (float) getDeltaMovement().length();
        double damage = baseDamage;
        Entity owner = getOwner();
        DamageSource source = damageSources().arrow(this, owner != null ? owner : this);
        if (getWeaponItem() != null && level() instanceof ServerLevel serverLevel) {
            damage = EnchantmentHelper.modifyDamage(serverLevel, getWeaponItem(), target, source, (float) damage);
        }
        int amount = Mth.ceil(Mth.clamp(speed * damage, 0.0, 2.147483647E9));
        if (target.hurtOrSimulate(source, (float) amount)) {
            discard();
        } else {
            setDeltaMovement(getDeltaMovement().scale(-0.1));
        }
    }

    /** The arrow stops where it struck (the stand-in has no in-ground state). */
    @Override
    protected void onHitBlock(BlockHitResult result) {
        super.onHitBlock(result);
        setPos(result.getLocation());
        setDeltaMovement(Vec3.ZERO);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        baseDamage = input.getDoubleOr("damage", 2.0);
    }
}
