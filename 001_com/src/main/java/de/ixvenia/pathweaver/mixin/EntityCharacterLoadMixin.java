/*
 * Completes a player's character load once Entity.load has read the whole record, attachments
 * included, so the load is checked against what was actually deserialized.
 */
package de.ixvenia.pathweaver.mixin;

import de.ixvenia.pathweaver.progression.CharacterLoadProvenance;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.ValueInput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
abstract class EntityCharacterLoadMixin {
    @Inject(method = "load(Lnet/minecraft/world/level/storage/ValueInput;)V", at = @At("TAIL"))
    private void dtc$completeCharacterLoad(ValueInput input, CallbackInfo info) {
        if ((Object) this instanceof CharacterLoadProvenance.Access access) access.dtc$characterLoadComplete();
    }
}
