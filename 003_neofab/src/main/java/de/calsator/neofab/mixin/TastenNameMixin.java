/*
 * Makes KeyMapping use TastenZusatz: a mapping with a modifier shows it combined with its key
 * name, and same() takes a conflict answer from TastenZusatz.gleich when one exists.
 */
package de.calsator.neofab.mixin;

import de.calsator.neofab.TastenZusatz;
import de.calsator.neofab.neoforge.client.settings.KeyModifier;

import net.minecraft.client.KeyMapping;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(KeyMapping.class)
public abstract class TastenNameMixin {
    @Inject(method = "getTranslatedKeyMessage", at = @At("RETURN"), cancellable = true)
    private void neofab$modifikatorName(CallbackInfoReturnable<Component> info) {
        // At run time the mixin instance is the KeyMapping, so this can be the lookup key. With
        // NONE, the name is left unchanged.
        KeyModifier mod = TastenZusatz.modifikator(this);
        if (mod != KeyModifier.NONE) {
            Component name = info.getReturnValue();
            info.setReturnValue(mod.getCombinedName(null, () -> name));
        }
    }

    @Inject(method = "same", at = @At("HEAD"), cancellable = true)
    private void neofab$gleich(KeyMapping andere, CallbackInfoReturnable<Boolean> info) {
        Boolean gleich = TastenZusatz.gleich((KeyMapping) (Object) this, andere);
        // A null answer lets the original comparison run.
        if (gleich != null) info.setReturnValue(gleich);
    }
}
