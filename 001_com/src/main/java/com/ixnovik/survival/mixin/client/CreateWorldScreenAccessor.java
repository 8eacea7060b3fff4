/*
 * Accessor that exposes the tabManager field of CreateWorldScreen to code outside the screen.
 */
package com.ixnovik.survival.mixin.client;

import net.minecraft.client.gui.components.tabs.TabManager;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(CreateWorldScreen.class)
public interface CreateWorldScreenAccessor {
	@Accessor("tabManager")
	TabManager dtcSurvival$getTabManager();
}
