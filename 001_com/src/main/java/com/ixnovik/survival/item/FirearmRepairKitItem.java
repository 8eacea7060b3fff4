/*
 * Repair kit item that passes every onItemUseFirst call to FirearmRepairService and adds three
 * gray translated lines to its tooltip.
 */
package com.ixnovik.survival.item;

import com.ixnovik.survival.weapon.FirearmRepairService;

import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;

/** Repair kit whose use is handled by the firearm repair service. */
public final class FirearmRepairKitItem extends Item {

	public FirearmRepairKitItem(Properties properties) {
		super(properties);
	}

	@Override
	public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext context) {
		// The service's result is returned unchanged, so it alone decides whether the use goes on
		// to normal handling.
		return FirearmRepairService.use(stack, context);
	}

	@Override
	public void appendHoverText(
			ItemStack stack,
			TooltipContext context,
			TooltipDisplay display,
			Consumer<Component> builder,
			TooltipFlag type) {
		// The lines are added in a fixed order (use, scope, cost); the tooltip flag and display
		// settings are not consulted.
		builder.accept(Component.translatable("tooltip.b7_survival.firearm_repair_kit.use")
				.withStyle(ChatFormatting.GRAY));
		builder.accept(Component.translatable("tooltip.b7_survival.firearm_repair_kit.scope")
				.withStyle(ChatFormatting.GRAY));
		builder.accept(Component.translatable("tooltip.b7_survival.firearm_repair_kit.cost")
				.withStyle(ChatFormatting.GRAY));
	}
}
