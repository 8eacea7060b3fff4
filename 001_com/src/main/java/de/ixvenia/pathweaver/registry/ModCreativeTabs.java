/*
 * Registers one creative tab in the b7_skills namespace that lists the survivor skills handbook
 * and uses it as its icon.
 */
package de.ixvenia.pathweaver.registry;

import de.calsator.neofab.Bruecke;
import de.calsator.neofab.neoforge.registries.DeferredHolder;
import de.calsator.neofab.neoforge.registries.DeferredRegister;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

public final class ModCreativeTabs {
	public static final DeferredRegister<CreativeModeTab> REGISTRY =
			DeferredRegister.create(
					Registries.CREATIVE_MODE_TAB, "b7_skills");

	public static final DeferredHolder<CreativeModeTab, CreativeModeTab> SURVIVOR_SKILLS =
			REGISTRY.register(
					"survivor_skills",
					() -> Bruecke.creativeTabBuilder()
							.title(Component.translatable(
									"itemGroup.b7_skills"))
							.icon(() -> new ItemStack(
									ModItems.SURVIVOR_SKILLS_HANDBOOK.get()))
							.displayItems((parameters, output) ->
									output.accept(ModItems
											.SURVIVOR_SKILLS_HANDBOOK.get()))
							.build());

	private ModCreativeTabs() {
	}
}
