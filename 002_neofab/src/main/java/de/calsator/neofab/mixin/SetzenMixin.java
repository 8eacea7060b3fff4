package de.calsator.neofab.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import de.calsator.neofab.Bus;
import de.calsator.neofab.neoforge.common.CommonHooks;
import de.calsator.neofab.neoforge.event.level.BlockEvent;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;

import org.spongepowered.asm.mixin.Mixin;

/** Löst wie NeoForge {@code BlockEvent.EntityPlaceEvent} (mehrere Blöcke: {@code EntityMultiPlaceEvent}) aus,
 *  wenn ein Gegenstand auf einen Block angewandt ({@code useOn}) Blöcke gesetzt hat; abgebrochen wird das
 *  Setzen zurückgenommen ({@code CommonHooks.onPlaceItemIntoWorld}). */
@Mixin(ItemStack.class)
public abstract class SetzenMixin {
    @WrapMethod(method = "useOn")
    private InteractionResult neofab$setzen(UseOnContext kontext, Operation<InteractionResult> original) {
        if (!Bus.GLOBAL.hat(BlockEvent.EntityPlaceEvent.class)) return original.call(kontext);
        return CommonHooks.onPlaceItemIntoWorld(kontext, () -> original.call(kontext));
    }
}
