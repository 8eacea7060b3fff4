/*
 * Saves a key mapping's modifier with its key line of the options file and reads it back, as
 * NeoForge does: the saved text carries the modifier (TastenZusatz.speicherText, "keyboard.21:ALT"),
 * a read text is split into the key and its modifier (lesenText), and the modifier is set together
 * with the key (nachSetzen, on the same thread).
 */
package de.calsator.neofab.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.platform.InputConstants;

import de.calsator.neofab.TastenZusatz;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(Options.class)
public abstract class OptionenTastenMixin {
    @WrapOperation(method = "processOptions", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/KeyMapping;saveString()Ljava/lang/String;"))
    private String neofab$mitModifikator(KeyMapping taste, Operation<String> original) {
        return TastenZusatz.speicherText(taste, original.call(taste));
    }

    @WrapOperation(method = "processOptions", at = @At(value = "INVOKE",
            target = "Lcom/mojang/blaze3d/platform/InputConstants;getKey(Ljava/lang/String;)Lcom/mojang/blaze3d/platform/InputConstants$Key;"))
    private InputConstants.Key neofab$ohneModifikator(String text, Operation<InputConstants.Key> original) {
        return original.call(TastenZusatz.lesenText(text));
    }

    @WrapOperation(method = "processOptions", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/KeyMapping;setKey(Lcom/mojang/blaze3d/platform/InputConstants$Key;)V"))
    private void neofab$modifikatorSetzen(KeyMapping taste, InputConstants.Key schluessel, Operation<Void> original) {
        original.call(taste, schluessel);
        TastenZusatz.nachSetzen(taste, schluessel);
    }
}
