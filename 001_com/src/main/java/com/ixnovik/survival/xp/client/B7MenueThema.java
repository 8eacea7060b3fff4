/*
 * Static helpers for client menu styling. They decide whether a screen gets the theme, whether the
 * title screen is excluded, which display name a screen's simple class name maps to, and which
 * localization key a tab's open action uses. themen matches fully qualified class names while
 * kurzname expects simple names, so callers must pass the matching form.
 */
package com.ixnovik.survival.xp.client;

import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.locale.Language;
import net.minecraft.world.item.ItemStack;
import de.calsator.neofab.neoforge.client.event.ScreenEvent;

public final class B7MenueThema {
	static final String NAME = "com.ixnovik.survival.xp.client.CreateGameSettingsScreen";
	static final String UEBERSICHT = "com.ixnovik.survival.xp.client.XpSettingsScreen";

	private B7MenueThema() {
	}

	/**
	 * True when the global flag is set or the name equals either settings screen's full class
	 * name; a simple name such as "XpSettingsScreen" does not match here.
	 */
	public static boolean themen(boolean dtcEnabled, String screenClass) {
		return dtcEnabled || NAME.equals(screenClass) || UEBERSICHT.equals(screenClass);
	}

	public static boolean ohneTitelknopf(ScreenEvent.Init.Post event) {
		return event.getScreen() instanceof TitleScreen;
	}

	/**
	 * Unknown names are returned unchanged, so any other screen keeps its own simple name.
	 */
	public static String kurzname(String screenClass) {
		if ("XpSettingsScreen".equals(screenClass)) {
			return "PauseGameSettings";
		}
		if ("CreateGameSettingsScreen".equals(screenClass)) {
			return "CreateWorldGameSettings";
		}
		return screenClass;
	}

	/** Item-spezifische Lokalisierungen haben Vorrang vor dem allgemeinen Schlüssel. */
	public static String aktionstext(String tabOpenKey, ItemStack tab) {
		try {
			// A null or empty stack has no item key to check, so the general key is used.
			if (tab == null || tab.isEmpty()) {
				return tabOpenKey;
			}
			// For example, an item with description id "item.x.y" is checked for "item.x.y.open"
			// in the current language.
			String itemKey = tab.getItem().getDescriptionId() + ".open";
			return Language.getInstance().has(itemKey) ? itemKey : tabOpenKey;
		} catch (RuntimeException ignored) {
			// Bei Laufzeitfehlern bleibt es beim allgemeinen Schlüssel.
			return tabOpenKey;
		}
	}
}
