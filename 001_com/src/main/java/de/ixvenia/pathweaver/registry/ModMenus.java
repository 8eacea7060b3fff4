/*
 * Registers the progression menu type under b7_skills, built from ProgressionMenu's constructor
 * with the default feature flags.
 */
package de.ixvenia.pathweaver.registry;

import de.calsator.neofab.neoforge.registries.DeferredRegister;
import de.ixvenia.pathweaver.menu.ProgressionMenu;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.inventory.MenuType;

public final class ModMenus {
	public static final DeferredRegister<MenuType<?>> REGISTRY =
			DeferredRegister.create(
					Registries.MENU,
					"b7_skills");

	public static final Supplier<MenuType<ProgressionMenu>> PROGRESSION =
			REGISTRY.register(
					"progression",
					() -> new MenuType<>(
							ProgressionMenu::new,
							FeatureFlags.DEFAULT_FLAGS));

	private ModMenus() {
	}
}
