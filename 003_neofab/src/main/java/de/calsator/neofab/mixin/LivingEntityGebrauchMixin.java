/*
 * Posts item-use and knockback events for living entities. When use starts, listeners may cancel
 * it or set its duration; a hidden field carries that duration to the duration lookup inside
 * startUsingItem. Each use tick can stop the use or change the remaining ticks. Release and finish
 * can be blocked, or have their result stack replaced. Knockback can be cancelled, or its strength
 * and direction changed.
 */
package de.calsator.neofab.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.calsator.neofab.Bus;
import de.calsator.neofab.neoforge.event.entity.living.LivingEntityUseItemEvent;
import de.calsator.neofab.neoforge.event.entity.living.LivingKnockBackEvent;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class LivingEntityGebrauchMixin {
    /**
     * Duration chosen by the start event; any negative value, -2 here, means no override. It is
     * reset at each start and after each read.
     */
    @Unique
    private int neofab$dauer = -2;

    @Shadow
    public abstract ItemStack getItemInHand(InteractionHand hand);

    @Shadow
    public abstract boolean isUsingItem();

    @Shadow
    public abstract int getUseItemRemainingTicks();

    @Shadow
    public abstract void stopUsingItem();

    @Shadow
    protected int useItemRemaining;

    @Inject(method = "startUsingItem", at = @At("HEAD"), cancellable = true)
    private void neofab$start(InteractionHand hand, CallbackInfo info) {
        this.neofab$dauer = -2;
        if (!Bus.GLOBAL.hat(LivingEntityUseItemEvent.Start.class)) return;

        ItemStack stack = this.getItemInHand(hand);
        // Empty hands and uses already in progress post no start event.
        if (stack.isEmpty() || this.isUsingItem()) return;

        LivingEntity self = (LivingEntity) (Object) this;
        LivingEntityUseItemEvent.Start ereignis = Bus.GLOBAL.post(new LivingEntityUseItemEvent.Start(self, stack, hand, stack.getUseDuration(self)));
        // A cancelled event or a negative duration stops the use before it begins; otherwise the
        // duration is stored for the lookup below.
        if (ereignis.isCanceled() || ereignis.getDuration() < 0) {
            info.cancel();
        } else {
            this.neofab$dauer = ereignis.getDuration();
        }
    }

    @ModifyExpressionValue(method = "startUsingItem", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/item/ItemStack;getUseDuration(Lnet/minecraft/world/entity/LivingEntity;)I"))
    private int neofab$dauer(int original) {
        int ergebnis = this.neofab$dauer >= 0 ? this.neofab$dauer : original;
        this.neofab$dauer = -2;
        return ergebnis;
    }

    @Inject(method = "updateUsingItem", at = @At("HEAD"), cancellable = true)
    private void neofab$tick(ItemStack stack, CallbackInfo info) {
        if (stack.isEmpty() || !Bus.GLOBAL.hat(LivingEntityUseItemEvent.Tick.class)) return;

        LivingEntityUseItemEvent.Tick ereignis = Bus.GLOBAL.post(new LivingEntityUseItemEvent.Tick((LivingEntity) (Object) this, stack, this.getUseItemRemainingTicks()));
        // A cancelled tick or a remaining count of zero or less ends the use; otherwise the
        // event's count replaces the remaining ticks.
        if (ereignis.isCanceled() || ereignis.getDuration() <= 0) {
            this.stopUsingItem();
            info.cancel();
        } else {
            this.useItemRemaining = ereignis.getDuration();
        }
    }

    @WrapOperation(method = "releaseUsingItem", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/item/ItemStack;releaseUsing(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/LivingEntity;I)V"))
    private void neofab$stop(ItemStack stack, Level level, LivingEntity entity, int ticks, Operation<Void> operation) {
        // The release call is skipped only when a listener cancels the Stop event.
        if (!Bus.GLOBAL.hat(LivingEntityUseItemEvent.Stop.class) || !Bus.GLOBAL.post(new LivingEntityUseItemEvent.Stop(entity, stack, ticks)).isCanceled()) {
            operation.call(stack, level, entity, ticks);
        }
    }

    @WrapOperation(method = "completeUsingItem", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/item/ItemStack;finishUsingItem(Lnet/minecraft/world/level/Level;Lnet/minecraft/world/entity/LivingEntity;)Lnet/minecraft/world/item/ItemStack;"))
    private ItemStack neofab$fertig(ItemStack stack, Level level, LivingEntity entity, Operation<ItemStack> operation) {
        if (!Bus.GLOBAL.hat(LivingEntityUseItemEvent.Finish.class)) return operation.call(stack, level, entity);

        // The copy is made before finishing, so the event sees the stack as it was before the
        // call.
        ItemStack kopie = stack.copy();
        ItemStack ergebnis = operation.call(stack, level, entity);
        // The stack returned by the event replaces the original result.
        return Bus.GLOBAL.post(new LivingEntityUseItemEvent.Finish(entity, kopie, this.getUseItemRemainingTicks(), ergebnis)).getResultStack();
    }

    @WrapMethod(method = "knockback(DDD)V")
    private void neofab$rueckstoss(double x, double y, double z, Operation<Void> operation) {
        if (Bus.GLOBAL.hat(LivingKnockBackEvent.class)) {
            // Strength goes to the event as a float; a cancelled event skips knockback, and
            // otherwise the event's values replace all three arguments.
            LivingKnockBackEvent ereignis = Bus.GLOBAL.post(new LivingKnockBackEvent((LivingEntity) (Object) this, (float) x, y, z));
            if (ereignis.isCanceled()) return;

            x = ereignis.getStrength();
            y = ereignis.getRatioX();
            z = ereignis.getRatioZ();
        }

        operation.call(x, y, z);
    }
}
