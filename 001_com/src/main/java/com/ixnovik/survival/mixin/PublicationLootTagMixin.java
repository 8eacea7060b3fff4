/*
 * Hands each pick an expanded item-tag loot entry yields to PublicationLootService.entry with the
 * tag and the item, so knowledge magazines and special books in a publication tag (and the drive
 * magazine, which it hands on to the vehicle loot service) may be weighed for the player the loot
 * is rolled for.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.publicationloot.PublicationLootService;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.entries.LootPoolEntry;
import net.minecraft.world.level.storage.loot.entries.TagEntry;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(TagEntry.class)
abstract class PublicationLootTagMixin {
    @WrapOperation(method = "expand(Lnet/minecraft/world/level/storage/loot/LootContext;Ljava/util/function/Consumer;)Z",
            at = @At(value = "INVOKE", target = "Ljava/util/function/Consumer;accept(Ljava/lang/Object;)V"),
            require = 1, allow = 1)
    private void dtc$publicationEntry(Consumer<LootPoolEntry> output, Object pick, Operation<Void> original,
            @Local(argsOnly = true) LootContext context, @Local Holder<Item> item) {
        original.call(output, PublicationLootService.entry(((VehicleMagazineTagAccessor) this).dtc$tag(), item,
                context, (LootPoolEntry) pick));
    }
}
