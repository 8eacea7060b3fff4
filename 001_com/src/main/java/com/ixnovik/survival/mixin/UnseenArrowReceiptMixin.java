/*
 * Adds one receipt field to every AbstractArrow and exposes it through UnseenBowAccess, together
 * with an accessor for the arrow's baseDamage. The first receipt set is stored. Injections at the
 * head of onHitBlock, readAdditionalSaveData and setOwner invalidate and drop the receipt. After
 * each tick, a receipt that reports not usable or not live is dropped the same way.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.combat.UnseenBowAccess;
import com.ixnovik.survival.combat.UnseenBowShot;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Carries an unseen-bow receipt on arrows and invalidates it on block hit, load, owner change or expiry. */
@Mixin(AbstractArrow.class)
public abstract class UnseenArrowReceiptMixin implements UnseenBowAccess {
    /**
     * Null means the arrow carries no receipt.
     */
    @Unique private UnseenBowShot.Receipt dtc$unseen;

    @Override @Accessor("baseDamage") public abstract double dtc$unseenBaseDamage();

    @Override public UnseenBowShot.Receipt dtc$unseenReceipt() { return dtc$unseen; }

    /**
     * A second call does not replace the stored receipt: the field keeps the first one, now
     * invalidated. When a receipt is already held, value must be non-null, or invalidate throws
     * after the existing receipt has already been invalidated.
     */
    @Override public void dtc$unseenReceipt(UnseenBowShot.Receipt value) {
        if (dtc$unseen != null) {
            dtc$unseen.invalidate();
            value.invalidate(); // a second receipt invalidates both the existing and the new one
        } else {
            dtc$unseen = value;
        }
    }

    /**
     * Invalidates before clearing, so a receipt dropped from the arrow is never left valid
     * elsewhere.
     */
    @Unique private void dtc$discardGrant() {
        if (dtc$unseen != null) {
            dtc$unseen.invalidate();
            dtc$unseen = null;
        }
    }

    @Inject(method = "onHitBlock", at = @At("HEAD"), require = 1, allow = 1)
    private void dtc$block(BlockHitResult result, CallbackInfo ignored) { dtc$discardGrant(); }

    @Inject(method = "readAdditionalSaveData", at = @At("HEAD"), require = 1, allow = 1)
    private void dtc$load(ValueInput input, CallbackInfo ignored) { dtc$discardGrant(); }

    /**
     * Runs on every setOwner call, including a null owner or the same owner again.
     */
    @Inject(method = "setOwner", at = @At("HEAD"), require = 1, allow = 1)
    private void dtc$owner(Entity owner, CallbackInfo ignored) { dtc$discardGrant(); }

    /**
     * Any exception or linkage failure from usable() or live() is treated as expiry, so a receipt
     * that cannot be checked never survives a tick.
     */
    @Inject(method = "tick", at = @At("RETURN"), require = 1) private void dtc$expire(CallbackInfo ignored) {
        if (dtc$unseen != null) {
            try {
                if (!dtc$unseen.usable() || !dtc$unseen.live()) dtc$discardGrant();
            } catch (LinkageError | RuntimeException ignoredFailure) {
                dtc$discardGrant();
            }
        }
    }
}
