/*
 * Runs at the end of the world selection screen's m_7856_, when its buttons exist, and changes one
 * button's label.
 */
package com.ixnovik.survival.mixin.client;

import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(SelectWorldScreen.class)
abstract class B7WeltwahlZurueckMixin {
    @Inject(method = "m_7856_", at = @At("TAIL"))
    private void b7$zurueckWie262(CallbackInfo ci) {
        for (GuiEventListener listener : ((Screen) (Object) this).m_6702_()) {
            // Relabels the world selection's "gui.cancel" button to "gui.back".
            if (listener instanceof AbstractButton button
                && button.m_6035_().m_214077_() instanceof TranslatableContents content
                && "gui.cancel".equals(content.m_237508_())) {
                // The match is by translation key, not displayed text, so it works in every
                // language; buttons whose contents are not TranslatableContents are skipped. Only
                // m_93666_ receives the new component.
                button.m_93666_(Component.m_237115_("gui.back"));
            }
        }
    }
}
