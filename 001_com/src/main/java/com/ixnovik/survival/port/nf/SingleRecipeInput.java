/*
 * Single-slot container built from one stack; item() reads slot zero and size() always reports
 * one.
 */
package com.ixnovik.survival.port.nf;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

public class SingleRecipeInput extends SimpleContainer {
   public SingleRecipeInput(ItemStack item) {
      super(new ItemStack[]{item});
   }

   public ItemStack item() {
      return this.m_8020_(0);
   }

   public int size() {
      return 1;
   }
}
