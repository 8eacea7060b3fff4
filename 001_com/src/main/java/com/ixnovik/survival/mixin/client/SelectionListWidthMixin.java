/*
 * Replaces the row width of world and server selection lists with a width that
 * PostApocalypticUiLayout.selectionRowWidth computes from the list's width and scrollbar width. A
 * world list only gets this width while it sits on a SelectWorldScreen.
 */
package com.ixnovik.survival.mixin.client;

import com.ixnovik.survival.client.PostApocalypticUiLayout;

import net.minecraft.client.gui.components.AbstractSelectionList;
import net.minecraft.client.gui.screens.multiplayer.ServerSelectionList;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldSelectionList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin({WorldSelectionList.class, ServerSelectionList.class})
abstract class SelectionListWidthMixin {
    @Inject(method = "getRowWidth", at = @At("HEAD"), cancellable = true)
    private void dtcSurvival$fitSelectionRows(CallbackInfoReturnable<Integer> cir) {
        // Returning without setting a value lets the original getRowWidth run, so a world list
        // hosted by any other screen keeps its usual rows.
        if (((Object) this) instanceof WorldSelectionList worldSelectionList
                && !(worldSelectionList.getScreen() instanceof SelectWorldScreen)) return;
        AbstractSelectionList<?> list = (AbstractSelectionList<?>) (Object) this;
        cir.setReturnValue(PostApocalypticUiLayout.selectionRowWidth(list.getWidth(), list.scrollbarWidth()));
    }
}
