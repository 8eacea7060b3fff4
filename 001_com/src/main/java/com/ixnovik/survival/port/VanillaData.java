/*
 * Reads and writes item stack data. Max damage and damage come back as nullable Integers, where
 * null means the stack has no positive max damage; writes go directly to the stack or to
 * VanillaComponents.
 */
package com.ixnovik.survival.port;

import de.ixvenia.dtccore.port.VanillaComponents;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Static helpers for item stack data such as max damage, damage, unbreakable flag and custom name.
 */
public final class VanillaData {

    private VanillaData() {
    }

    @Nullable
    public static Integer maxDamage(ItemStack stack) {
        // Empty stacks short-circuit to 0, so both they and any stack reporting 0 or less give
        // null.
        int v = stack.m_41619_() ? 0 : stack.m_41776_();
        return v > 0 ? v : null;
    }

    @Nullable
    public static Integer defaultMaxDamage(Item item) {
        // Reads the max damage of a fresh stack of the item.
        int v = new ItemStack(item).m_41776_();
        return v > 0 ? v : null;
    }

    public static void setMaxDamage(ItemStack stack, int value) {
        VanillaComponents.setMaxDamage(stack, value);
    }

    @Nullable
    public static Integer damage(ItemStack stack) {
        // A stack without positive max damage never reports damage, even though m_41773_ would
        // return a number.
        return maxDamage(stack) == null ? null : stack.m_41773_();
    }

    public static void setDamage(ItemStack stack, int value) {
        stack.m_41721_(value);
    }

    public static boolean unbreakable(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // A missing tag or a missing "Unbreakable" key both read as false.
        return tag != null && tag.m_128471_("Unbreakable");
    }

    @Nullable
    public static Component customName(ItemStack stack) {
        return stack.m_41788_() ? stack.m_41786_() : null;
    }

    public static void setCustomName(ItemStack stack, @Nullable Component name) {
        // A null name calls m_41787_ instead of setting a name.
        if (name == null) {
            stack.m_41787_();
        } else {
            stack.m_41714_(name);
        }
    }

}
