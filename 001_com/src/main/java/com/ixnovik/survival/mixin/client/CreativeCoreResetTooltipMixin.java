/*
 * Replaces the first "reset to default" string literal in a CreativeCore config control
 * constructor with a translated tooltip. @Pseudo and require=0 let this load and quietly do
 * nothing when the target class or literal is absent.
 */
package com.ixnovik.survival.mixin.client;

import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.ModifyConstant;

@Pseudo
@Mixin(
	targets = "team.creative.creativecore.common.config.gui.GuiConfigControl",
	remap = false
)
public abstract class CreativeCoreResetTooltipMixin {
	@ModifyConstant(
		method = "<init>(Lteam/creative/creativecore/common/gui/IGuiParent;Lteam/creative/creativecore/common/config/key/ConfigKeyType;Lteam/creative/creativecore/Side;Ljava/lang/String;Ljava/lang/String;IZ)V",
		constant = @Constant(stringValue = "reset to default", ordinal = 0),
		require = 0,
		remap = false
	)
	private static String dtc$localizeResetTooltip(String value) {
		// Resolved on each constructor call, so the text follows the language in use at that
		// moment.
		return Component.translatable("tooltip.b7_survival.compat.creativecore.reset_to_default").getString();
	}
}
