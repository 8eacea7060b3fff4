/*
 * Threads one Player.attack call through a set of melee damage scopes by wrapping five calls
 * inside it and sharing captures through @Share locals that live for that single attack. The
 * attack-target hook takes baton, themed, team, unseen-opening and combat-recovery captures and
 * records the melee payment. The base scale is remembered, and at the item damage bonus each scope
 * binds the weapon while brawling and melee-skill captures are taken. The used critical multiplier
 * is then reported, and the primary hurt and item interaction run through nested scope callbacks.
 * Unset captures stay null.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.combat.BrawlingDamageScope;
import com.ixnovik.survival.combat.CombatRecoveryScope;
import com.ixnovik.survival.combat.MeleeSkillDamageScope;
import com.ixnovik.survival.combat.NormalMeleePaymentScope;
import com.ixnovik.survival.combat.PracticalBatonScope;
import com.ixnovik.survival.combat.SweepingBlowScope;
import com.ixnovik.survival.combat.TeamMeleeDamageScope;
import com.ixnovik.survival.combat.ThemedMeleeScope;
import com.ixnovik.survival.combat.UnseenOpeningScope;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalFloatRef;
import com.llamalad7.mixinextras.sugar.ref.LocalRef;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import de.calsator.neofab.neoforge.event.entity.player.CriticalHitEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(Player.class)
public abstract class PlayerBrawlingDamageMixin {
    /**
     * Captures taken here are visible to every later wrapped call in the same attack.
     */
    @WrapOperation(
            method = "attack(Lnet/minecraft/world/entity/Entity;)V",
            at = @At(value = "INVOKE",
                    target = "Lde/calsator/neofab/neoforge/common/CommonHooks;onPlayerAttackTarget(Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/entity/Entity;)Z",
                    remap = false),
            require = 1, allow = 1)
    private boolean dtc$meleePaymentPermission(Player player, Entity target,
                                               Operation<Boolean> original,
            @Share("dtc$normalMeleePayment") LocalRef<NormalMeleePaymentScope.Invocation>
                    meleePaymentRef,
                    @Share("dtc$combatRecovery") LocalRef<CombatRecoveryScope.Capture>
                    combatRecoveryRef,
                    @Share("dtc$unseenOpening") LocalRef<UnseenOpeningScope.Capture>
                            openingRef,
                    @Share("dtc$teamMelee") LocalRef<TeamMeleeDamageScope.Capture>
                            teamRef,
                    @Share("dtc$themedBooks") LocalRef<ThemedMeleeScope.Capture>
                            themedRef,
                    @Share("dtc$practicalBaton") LocalRef<PracticalBatonScope.Capture>
                            batonRef) {
        // Non-server players skip every capture, so all shared refs stay null and later handlers
        // receive null captures.
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return original.call(player, target);
        }
        // Taken before the payment check and outside its callback, so the baton capture exists
        // whether or not the payment scope runs the callback.
        batonRef.set(PracticalBatonScope.capture(serverPlayer, target));
        // The other four captures and the real hook call happen only if NormalMeleePaymentScope
        // invokes this supplier, and the captures are made before the hook runs.
        NormalMeleePaymentScope.Result payment = NormalMeleePaymentScope
                .permission(serverPlayer, target, () -> {
                    themedRef.set(ThemedMeleeScope.capture(serverPlayer, target));
                    teamRef.set(TeamMeleeDamageScope.capture(serverPlayer, target));
                    openingRef.set(UnseenOpeningScope.capture(serverPlayer, target));
                    combatRecoveryRef.set(CombatRecoveryScope.capture(serverPlayer, target));
                    return original.call(player, target);
                });
        // The invocation is stored for the later stages that take a payment argument, and the
        // attack proceeds only when the payment result allows it, not on the hook's own return
        // value.
        meleePaymentRef.set(payment.invocation());
        return payment.allowed();
    }

    /**
     * Records the player's base damage scale into a shared float and returns it unchanged;
     * dtc$captureBase reads it, and would read 0 if this call had not run earlier in the attack.
     */
    @WrapOperation(
            method = "attack(Lnet/minecraft/world/entity/Entity;)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/player/Player;baseDamageScaleFactor()F"),
            require = 1)
    private float dtc$captureScale(Player player, Operation<Float> original,
                                   @Share("dtc$brawlingScale") LocalFloatRef scaleRef) {
        float scale = original.call(player);
        scaleRef.set(scale);
        return scale;
    }

    /**
     * At the item attack-damage bonus call, every scope gets the held stack, damage source, base
     * damage, scale and payment before the bonus is computed, and gets the bonus itself
     * afterwards. held is the attack method's local in slot 3.
     */
    @WrapOperation(
            method = "attack(Lnet/minecraft/world/entity/Entity;)V",
            at = @At(
                    value = "INVOKE",
                    target =
                            "Lnet/minecraft/world/item/Item;getAttackDamageBonus(Lnet/minecraft/world/entity/Entity;FLnet/minecraft/world/damagesource/DamageSource;)F"),
            require = 1)
    private float dtc$captureBase(Item item, Entity target, float baseDamage,
                                  DamageSource source,
                                  Operation<Float> original,
                                  @Local(index = 3) ItemStack held,
                                  @Share("dtc$brawlingScale") LocalFloatRef scaleRef,
                                  @Share("dtc$brawlingHit") LocalRef<BrawlingDamageScope.Capture>
                                          captureRef,
            @Share("dtc$meleeSkillHit") LocalRef<MeleeSkillDamageScope.Capture>
                    skillRef,
                          @Share("dtc$normalMeleePayment") LocalRef<NormalMeleePaymentScope.Invocation>
                                  meleePaymentRef,
                          @Share("dtc$combatRecovery") LocalRef<CombatRecoveryScope.Capture>
                                  combatRecoveryRef,
                          @Share("dtc$unseenOpening") LocalRef<UnseenOpeningScope.Capture>
                                  openingRef,
                          @Share("dtc$teamMelee") LocalRef<TeamMeleeDamageScope.Capture>
                                  teamRef,
                          @Share("dtc$themedBooks") LocalRef<ThemedMeleeScope.Capture>
                                  themedRef) {
        // Bound before the original bonus call; combat recovery takes only the stack and payment,
        // and is later given neither the bonus nor the critical multiplier.
        ThemedMeleeScope.bindWeapon(themedRef.get(), held, source, baseDamage,
                scaleRef.get(), meleePaymentRef.get());
        TeamMeleeDamageScope.bindWeapon(teamRef.get(), held, source, baseDamage,
                scaleRef.get(), meleePaymentRef.get());
        UnseenOpeningScope.bindWeapon(openingRef.get(), held, source,
                baseDamage, scaleRef.get(), meleePaymentRef.get());
        CombatRecoveryScope.bindWeapon(combatRecoveryRef.get(), held,
                meleePaymentRef.get());
        // Brawling and melee-skill captures exist only for server players; elsewhere they are
        // null, and that null is stored so later handlers see it.
        BrawlingDamageScope.Capture captured = (Object) this
                instanceof ServerPlayer serverPlayer
                ? BrawlingDamageScope.capture(serverPlayer, target, source, held,
                baseDamage, scaleRef.get(), meleePaymentRef.get()) : null;
        captureRef.set(captured);
        MeleeSkillDamageScope.Capture skillCaptured = (Object) this
                instanceof ServerPlayer serverPlayer
                ? MeleeSkillDamageScope.capture(serverPlayer, target, source, held,
                baseDamage, scaleRef.get(), meleePaymentRef.get()) : null;
        skillRef.set(skillCaptured);
        // The vanilla bonus is computed from untouched arguments and returned unchanged; each
        // scope is only told its value, so a bonus of 2.5 is reported to five scopes and 2.5 is
        // still returned.
        float result = original.call(item, target, baseDamage, source);
        BrawlingDamageScope.itemBonus(captured, result);
        MeleeSkillDamageScope.itemBonus(skillCaptured, result);
        UnseenOpeningScope.itemBonus(openingRef.get(), result);
        TeamMeleeDamageScope.itemBonus(teamRef.get(), result);
        ThemedMeleeScope.itemBonus(themedRef.get(), result);
        return result;
    }

    /**
     * Records the multiplier that attack reads from the CriticalHitEvent for the five damage
     * scopes and returns it unchanged; the baton and combat-recovery scopes are not told.
     */
    @WrapOperation(
            method = "attack(Lnet/minecraft/world/entity/Entity;)V",
            at = @At(value = "INVOKE",
                    target = "Lde/calsator/neofab/neoforge/event/entity/player/CriticalHitEvent;getDamageMultiplier()F",
                    remap = false),
            require = 1)
    private float dtc$captureUsedCritical(CriticalHitEvent event,
                                          Operation<Float> original,
                  @Share("dtc$brawlingHit")
                          LocalRef<BrawlingDamageScope.Capture> captureRef,
                  @Share("dtc$meleeSkillHit")
                  LocalRef<MeleeSkillDamageScope.Capture> skillRef,
                          @Share("dtc$unseenOpening") LocalRef<UnseenOpeningScope.Capture>
                                  openingRef,
                          @Share("dtc$teamMelee") LocalRef<TeamMeleeDamageScope.Capture>
                                  teamRef,
                          @Share("dtc$themedBooks") LocalRef<ThemedMeleeScope.Capture>
                                  themedRef) {
        float result = original.call(event);
        BrawlingDamageScope.critical(captureRef.get(), result);
        MeleeSkillDamageScope.critical(skillRef.get(), result);
        UnseenOpeningScope.critical(openingRef.get(), result);
        TeamMeleeDamageScope.critical(teamRef.get(), result);
        ThemedMeleeScope.critical(themedRef.get(), result);
        return result;
    }

    /**
     * Wraps the primary hurt call of attack. adjustedAmount is the float local in slot 6 and is
     * passed to the scopes alongside the amount actually being dealt.
     */
    @WrapOperation(
            method = "attack(Lnet/minecraft/world/entity/Entity;)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/Entity;hurtOrSimulate(Lnet/minecraft/world/damagesource/DamageSource;F)Z"),
            require = 1)
    private boolean dtc$primaryHit(Entity target, DamageSource source,
                                   float amount, Operation<Boolean> original,
                                   @Local(index = 6) float adjustedAmount,
                                   @Share("dtc$brawlingHit")
                                           LocalRef<BrawlingDamageScope.Capture> captureRef,
                                   @Share("dtc$meleeSkillHit")
                                   LocalRef<MeleeSkillDamageScope.Capture> skillRef,
                                   @Share("dtc$normalMeleePayment")
                                           LocalRef<NormalMeleePaymentScope.Invocation>
                                           meleePaymentRef,
                                   @Share("dtc$combatRecovery")
                                           LocalRef<CombatRecoveryScope.Capture>
                                           combatRecoveryRef,
                                   @Share("dtc$unseenOpening")
                                           LocalRef<UnseenOpeningScope.Capture>
                                           openingRef,
                                   @Share("dtc$teamMelee")
                                   LocalRef<TeamMeleeDamageScope.Capture> teamRef,
                                   @Share("dtc$themedBooks")
                                           LocalRef<ThemedMeleeScope.Capture> themedRef,
                                   @Share("dtc$practicalBaton")
                                           LocalRef<PracticalBatonScope.Capture>
                                           batonRef) {
        // Off the server only the brawling scope wraps the hit, using the capture that
        // dtc$captureBase left null there.
        if (!((Object) this instanceof ServerPlayer serverPlayer)) {
            return BrawlingDamageScope.primary(captureRef.get(), target, source,
                    amount, adjustedAmount, original);
        }
        // The nesting sets the order: baton, themed books, combat recovery, melee skill, brawling,
        // unseen opening, sweeping blow, team melee, then melee-skill dispatch and the real call,
        // and each stage reaches the next only by calling its callback. From brawling inward, the
        // target, source and amount come from the args array that brawling passes on. An amount it
        // changes, say from 6 to 9, is therefore what the inner stages and the target see, while
        // the outer stages saw 6.
        return PracticalBatonScope.primary(batonRef.get(), target, source,
                meleePaymentRef.get(), () -> ThemedMeleeScope.primary(
                        themedRef.get(), target, source, amount, adjustedAmount, () ->
                        CombatRecoveryScope.primary(combatRecoveryRef.get(), target,
                                source, amount, () ->
                        MeleeSkillDamageScope.primary(serverPlayer,
                                skillRef.get(), captureRef.get(), target, source,
                                amount, adjustedAmount, meleePaymentRef.get(), () ->
                        BrawlingDamageScope.primary(captureRef.get(), target,
                                source, amount, adjustedAmount, args ->
                        UnseenOpeningScope.primary(openingRef.get(),
                                (Entity)args[0], (DamageSource)args[1],
                                (Float)args[2], adjustedAmount, () ->
                        SweepingBlowScope.primary(serverPlayer, (Entity)args[0],
                                (DamageSource)args[1], (Float)args[2],
                                meleePaymentRef.get(), () ->
                        TeamMeleeDamageScope.primary(teamRef.get(),
                                (Entity)args[0], (DamageSource)args[1],
                                (Float)args[2], adjustedAmount, () ->
                        MeleeSkillDamageScope.dispatch((Entity)args[0],
                                (DamageSource)args[1], (Float)args[2], () ->
                        original.call(args))))))))));
    }

    /**
     * Wraps the item interaction in attack: the baton scope sits outside, combat recovery inside
     * it, and the original interaction with unchanged arguments runs innermost, reached only
     * through both callbacks.
     */
    @WrapOperation(
            method = "attack(Lnet/minecraft/world/entity/Entity;)V",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/player/Player;itemAttackInteraction(Lnet/minecraft/world/entity/Entity;Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/damagesource/DamageSource;Z)V"),
            require = 1, allow = 1)
    private void dtc$cuttingItemInteraction(
            Player player, Entity target, ItemStack held, DamageSource source,
            boolean spawnParticles, Operation<Void> original,
            @Share("dtc$combatRecovery")
            LocalRef<CombatRecoveryScope.Capture> combatRecoveryRef,
            @Share("dtc$practicalBaton")
            LocalRef<PracticalBatonScope.Capture> batonRef) {
        PracticalBatonScope.itemInteraction(batonRef.get(), target, held, () ->
                CombatRecoveryScope.itemInteraction(combatRecoveryRef.get(), target,
                        held, () ->
                        original.call(player, target, held, source, spawnParticles)));
    }
}
