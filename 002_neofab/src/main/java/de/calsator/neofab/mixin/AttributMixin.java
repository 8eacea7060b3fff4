package de.calsator.neofab.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import de.calsator.neofab.Bus;
import de.calsator.neofab.neoforge.event.ItemAttributeModifierEvent;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;

import org.spongepowered.asm.mixin.Mixin;

/** Löst wie NeoForge {@code ItemAttributeModifierEvent} aus, wenn die Attribut-Modifikatoren eines Stapels gesammelt
 *  werden ({@code getAttributeModifiers}), mit denen seiner Komponente als Vorgabe; es gelten die nach allen Zuhörern. */
@Mixin(ItemStack.class)
public abstract class AttributMixin {
    @WrapMethod(method = "getAttributeModifiers")
    private ItemAttributeModifiers neofab$attribute(Operation<ItemAttributeModifiers> original) {
        var vorgabe = original.call();
        if (!Bus.GLOBAL.hat(ItemAttributeModifierEvent.class)) return vorgabe;
        return Bus.GLOBAL.post(new ItemAttributeModifierEvent((ItemStack) (Object) this, vorgabe)).build();
    }
}
