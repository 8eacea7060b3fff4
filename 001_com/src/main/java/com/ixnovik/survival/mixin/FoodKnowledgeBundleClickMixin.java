/*
 * Routes the menu's pickup click where the carried item may act on the clicked slot
 * (tryItemClickBehaviourOverride) through FoodKnowledgeBundleRuntime.override, the
 * ItemStackedOnOtherEvent that NeoFab posts at its start through event, and its call to the
 * carried stack's overrideStackedOnOther through carriedDispatch. All three pass the same lookup,
 * created in this mixin and so in the menu class.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.cooking.FoodKnowledgeBundleRuntime;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import de.calsator.neofab.neoforge.event.ItemStackedOnOtherEvent;

import java.lang.invoke.MethodHandles;

import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/** Gates a carried bundle emptying food into a furnace's input by the food knowledge runtime. */
@Mixin(AbstractContainerMenu.class)
abstract class FoodKnowledgeBundleClickMixin {
    @Unique
    private static final MethodHandles.Lookup dtc$knowledgeBundleMenuOrigin = MethodHandles.lookup();

    @WrapOperation(method = "doClick", at = @At(value = "INVOKE", target =
            "Lnet/minecraft/world/inventory/AbstractContainerMenu;tryItemClickBehaviourOverride("
                    + "Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/inventory/ClickAction;"
                    + "Lnet/minecraft/world/inventory/Slot;Lnet/minecraft/world/item/ItemStack;"
                    + "Lnet/minecraft/world/item/ItemStack;)Z"))
    private boolean dtc$knowledgeBundleOverride(AbstractContainerMenu menu, Player player, ClickAction action,
            Slot slot, ItemStack clicked, ItemStack carried, Operation<Boolean> vanilla,
            int slotId, int button, ContainerInput input) {
        return FoodKnowledgeBundleRuntime.override(dtc$knowledgeBundleMenuOrigin, menu, slotId, button, input,
                player, action, slot, clicked, carried, () -> vanilla.call(menu, player, action, slot, clicked, carried));
    }

    /** The event's result counts as vanilla's: cancelled means the click was taken over. */
    @WrapOperation(method = "tryItemClickBehaviourOverride", at = @At(value = "INVOKE", target =
            "Lde/calsator/neofab/neoforge/common/CommonHooks;onItemStackedOn("
                    + "Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemStack;"
                    + "Lnet/minecraft/world/inventory/Slot;Lnet/minecraft/world/inventory/ClickAction;"
                    + "Lnet/minecraft/world/entity/player/Player;Lnet/minecraft/world/entity/SlotAccess;)"
                    + "Lde/calsator/neofab/neoforge/event/ItemStackedOnOtherEvent;"))
    private ItemStackedOnOtherEvent dtc$knowledgeBundleEvent(ItemStack carried, ItemStack clicked, Slot slot,
            ClickAction action, Player player, SlotAccess access, Operation<ItemStackedOnOtherEvent> vanilla) {
        ItemStackedOnOtherEvent[] event = new ItemStackedOnOtherEvent[1];
        FoodKnowledgeBundleRuntime.event(dtc$knowledgeBundleMenuOrigin, (AbstractContainerMenu) (Object) this,
                carried, clicked, slot, action, player,
                () -> (event[0] = vanilla.call(carried, clicked, slot, action, player, access)).isCanceled());
        return event[0];
    }

    @WrapOperation(method = "tryItemClickBehaviourOverride", at = @At(value = "INVOKE", target =
            "Lnet/minecraft/world/item/ItemStack;overrideStackedOnOther(Lnet/minecraft/world/inventory/Slot;"
                    + "Lnet/minecraft/world/inventory/ClickAction;Lnet/minecraft/world/entity/player/Player;)Z"))
    private boolean dtc$knowledgeBundleCarried(ItemStack carried, Slot slot, ClickAction action, Player player,
            Operation<Boolean> vanilla) {
        return FoodKnowledgeBundleRuntime.carriedDispatch(dtc$knowledgeBundleMenuOrigin,
                (AbstractContainerMenu) (Object) this, carried, slot, action, player,
                () -> vanilla.call(carried, slot, action, player));
    }
}
