/*
 * Maps a stack to the Consumable that drives eating or drinking, and to the item left behind
 * afterwards. Bindings made through bind are checked first. Otherwise a Consumable is derived from
 * the stack's FOOD component, or failing that from an eat or drink use animation. useRemainder
 * does not depend on get: it reads the food conversion first and then a fixed list of vanilla
 * containers.
 */
package com.ixnovik.survival.port;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;

/** Resolve any stack to its {@link Consumable}, and the item it leaves behind once consumed. */
public final class Consumables {
    /**
     * Keyed by Item, so one binding covers every stack of that item and a later bind replaces an
     * earlier one; ConcurrentHashMap rejects a null item or consumable with a
     * NullPointerException.
     */
    private static final java.util.Map<net.minecraft.world.item.Item, Consumable> BOUND =
            new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Shared marker passed as the effects list: its single element carries no effect data, only
     * non-emptiness.
     */
    private static final List<Object> HAS_EFFECTS = List.of(Boolean.TRUE);

    private Consumables() {}

    /**
     * Bind an explicit {@link Consumable} to {@code item}. Bound entries take precedence over the
     * food-properties/animation-derived default in {@link #get}.
     */
    public static <T extends net.minecraft.world.item.Item> T bind(T item, Consumable consumable) {
        BOUND.put(item, consumable);
        return item;
    }

    public static Consumable get(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return null;
        Consumable bound = BOUND.get(stack.getItem());
        if (bound != null) return bound;
        FoodProperties food = stack.get(DataComponents.FOOD);
        // A ConsumableItem's own animation hook asks get again, so its stock animation, NONE,
        // stands in for it.
        UseAnim anim = stack.getItem() instanceof ConsumableItem ? UseAnim.NONE : stack.getUseAnimation();
        // Honey, milk and chorus fruit count as having effects even when no food component lists
        // any.
        boolean hasEffects = (food != null && !food.effects().isEmpty())
                || stack.is(net.minecraft.world.item.Items.HONEY_BOTTLE)
                || stack.is(net.minecraft.world.item.Items.MILK_BUCKET)
                || stack.is(net.minecraft.world.item.Items.CHORUS_FRUIT);
        if (food != null) {
            // Food keeps DRINK only if the stack already drinks; any other animation, such as BOW,
            // becomes EAT.
            UseAnim a = (anim == UseAnim.DRINK) ? UseAnim.DRINK : UseAnim.EAT;
            Holder<SoundEvent> sound = Consumable.holder(a == UseAnim.DRINK
                    ? SoundEvents.GENERIC_DRINK : SoundEvents.GENERIC_EAT);
            return new Consumable(food.eatSeconds(), a, sound, a == UseAnim.EAT,
                    hasEffects ? HAS_EFFECTS : List.of());
        }
        // Not food, but the stack still declares an eat/drink animation: consume it after its own use
        // duration. Guarded, since getUseDuration(null) may be null-hostile in custom items.
        if (anim == UseAnim.DRINK || anim == UseAnim.EAT) {
            int ticks;
            try {
                // No entity is passed here; if the item's duration lookup throws, 32 ticks is used
                // instead.
                ticks = stack.getUseDuration(null);
            } catch (RuntimeException e) {
                ticks = 32;
            }
            // A zero or negative duration means the stack is not consumed over time, so no
            // Consumable is derived.
            if (ticks <= 0) return null;
            Holder<SoundEvent> sound = Consumable.holder(anim == UseAnim.DRINK
                    ? SoundEvents.GENERIC_DRINK : SoundEvents.GENERIC_EAT);
            // Ticks become seconds at 20 per second, the unit food.eatSeconds() supplies above: 32
            // ticks give 1.6 seconds.
            return new Consumable(ticks / 20f, anim, sound, anim == UseAnim.EAT,
                    hasEffects ? HAS_EFFECTS : List.of());
        }
        return null;
    }

    public static boolean has(ItemStack stack) {
        return get(stack) != null;
    }

    /** What the item turns into after it's consumed (potion/honey bottle &rarr; glass bottle, stew &rarr; bowl, etc.). */
    public static ItemStack useRemainder(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return ItemStack.EMPTY;
        FoodProperties food = stack.get(DataComponents.FOOD);
        // A food conversion takes precedence over the hard-coded list and is copied, so callers
        // never hold the component's own stack.
        if (food != null && food.usingConvertsTo().isPresent()) {
            return food.usingConvertsTo().get().copy();
        }
        // Known vanilla remainders for stacks without a food conversion.
        if (stack.is(net.minecraft.world.item.Items.POTION)
                || stack.is(net.minecraft.world.item.Items.HONEY_BOTTLE)) {
            return new ItemStack(net.minecraft.world.item.Items.GLASS_BOTTLE);
        }
        if (stack.is(net.minecraft.world.item.Items.MILK_BUCKET)) {
            return new ItemStack(net.minecraft.world.item.Items.BUCKET);
        }
        if (stack.is(net.minecraft.world.item.Items.MUSHROOM_STEW)
                || stack.is(net.minecraft.world.item.Items.RABBIT_STEW)
                || stack.is(net.minecraft.world.item.Items.BEETROOT_SOUP)
                || stack.is(net.minecraft.world.item.Items.SUSPICIOUS_STEW)) {
            return new ItemStack(net.minecraft.world.item.Items.BOWL);
        }
        // EMPTY means no remainder, which is exactly what hasUseRemainder tests.
        return ItemStack.EMPTY;
    }

    public static boolean hasUseRemainder(ItemStack stack) {
        return !useRemainder(stack).isEmpty();
    }
}
