/*
 * Routes an item's use, finish, duration and animation hooks through the Consumable that
 * Consumables resolves for the stack, so behaviour is decided per stack rather than per item
 * class. Each hook resolves the stack again, and when nothing resolves, the stock Item behaviour
 * runs unchanged.
 */
package com.ixnovik.survival.port;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;

/**
 * Base class for consumable items. Any stack that resolves to a {@link Consumable} through
 * {@link Consumables} gets the use/finish/use-duration/use-animation flow from it; anything else
 * falls back to the plain {@link Item} behaviour.
 */
public class ConsumableItem extends Item {
    public ConsumableItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        // use only receives the hand, so the stack is read from the player before it can be
        // resolved.
        ItemStack stack = player.getItemInHand(hand);
        Consumable c = Consumables.get(stack);
        return c != null ? c.startConsuming(player, stack, hand) : super.use(level, player, hand);
    }

    @Override
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity entity) {
        Consumable c = Consumables.get(stack);
        // The returned stack replaces the one being used, so whatever onConsume returns is what
        // stays in the hand.
        return c != null ? c.onConsume(level, entity, stack) : super.finishUsingItem(stack, level, entity);
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        Consumable c = Consumables.get(stack);
        return c != null ? c.consumeTicks() : super.getUseDuration(stack, entity);
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        Consumable c = Consumables.get(stack);
        return c != null ? c.animation() : super.getUseAnimation(stack);
    }
}
