/*
 * Routes the katana's property procedure through a per-thread frame that interaction sets up
 * around one native hit. The frame holds a fresh claim and the caller's current and apply checks.
 * procedure, when reached inside that hit, either takes ownership through the claim and lets apply
 * handle the hit, or falls back to the original run.
 */
package com.ixnovik.survival.combat;

import java.util.function.BooleanSupplier;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Single recursion-safe owner of live property-procedure dispatch. */
public final class CuttingKatanaDispatch {

    /**
     * Holds the innermost frame; a nested interaction saves the outer frame and restores it
     * afterwards.
     */
    private static final ThreadLocal<Frame> ACTIVE = new ThreadLocal<>();

    private CuttingKatanaDispatch() {}

    /** Recognizes only the generated B7 katana item. */
    static boolean isKatana(ItemStack stack) {
        // The item's class name and its registry key must both match, so the same class under
        // another key is rejected, and so is another item under this key.
        return stack != null && !stack.isEmpty()
                && stack.getItem().getClass().getName()
                        .equals("net.mcreator.survivalinstinct.item.KatanaItem")
                && BuiltInRegistries.ITEM.getKey(stack.getItem())
                        .toString().equals("b7_gear:katana");
    }

    /**
     * Establishes the dispatch frame around one interaction. The claim is
     * discarded afterwards so outward recursion cannot consume or deny a
     * separate swing.
     */
    static void interaction(LivingEntity actor, LivingEntity target, ItemStack stack,
                            BooleanSupplier current, BooleanSupplier apply, Runnable nativeHit) {
        Frame previous = ACTIVE.get();
        CuttingDeferredClaim claim = new CuttingDeferredClaim(actor, target, stack);

        if (previous != null) {
            // An outer frame can never reopen after an inner recursion, and a
            // nested interaction cannot consume the outer hit.
            previous.claim.invalidate();
            claim.invalidate();
        }
        Frame active = new Frame(claim, current, apply);
        ACTIVE.set(active);
        try {
            nativeHit.run();
        } finally {
            // A finished or aborted interaction is not reusable after return.
            claim.invalidate();
            // The outermost interaction removes the thread-local entry entirely rather than
            // leaving an empty frame behind.
            if (previous == null) ACTIVE.remove();
            else ACTIVE.set(previous);
        }
    }

    static boolean current() {
        Frame frame = ACTIVE.get();
        // The claim is checked again after the current check, because that supplier can run code
        // that invalidates it.
        return frame != null && frame.claim.valid() && frame.current.getAsBoolean()
                && frame.claim.valid();
    }

    public static void procedure(Entity target, ItemStack stack, LivingEntity actor, LivingEntity care,
                                 Runnable run) {
        Frame frame = ACTIVE.get();
        // Claim order is actor, target, stack, so care must be the interaction's actor and actor
        // must be the interaction's target, and the target must equal the actor.
        boolean own = frame != null && target == actor
                && frame.claim.claim(care, actor, stack);
        if (!own) {
            // A call that is not owned poisons the frame, so the swing can no longer be handled
            // through apply.
            if (frame != null) frame.claim.invalidate();
            run.run();
            return;
        }
        boolean handled = false;
        try {
            if (isKatana(stack) && frame.current.getAsBoolean() && frame.claim.valid()) {
                handled = frame.apply.getAsBoolean();
            }
        } catch (RuntimeException ignored) {
            frame.claim.invalidate();
        }
        if (!handled) run.run();
    }

    /**
     * Live frames keep the claim and the checks needed to re-answer ownership
     * after arbitrary callback work.
     */
    private record Frame(
            CuttingDeferredClaim claim,
            BooleanSupplier current,
            BooleanSupplier apply
    ) {}
}
