/*
 * Registers the mod's items: the handbook and renewal tonic under b7_skills, and a second handbook
 * item under the pathweaver_progression namespace. Each registry must itself be registered for its
 * items to exist.
 */
package de.ixvenia.pathweaver.registry;

import de.calsator.neofab.neoforge.registries.DeferredItem;
import de.calsator.neofab.neoforge.registries.DeferredRegister;
import de.ixvenia.pathweaver.item.SurvivorSkillsHandbookItem;
import de.ixvenia.pathweaver.progression.RenewalTonicItem;

import net.minecraft.world.item.Rarity;

public final class ModItems {
	public static final DeferredRegister.Items REGISTRY =
			DeferredRegister.createItems("b7_skills");

	/**
	 * A separate registry lets this item keep a pathweaver_progression id while sharing the
	 * SurvivorSkillsHandbookItem class.
	 */
	public static final DeferredRegister.Items LEGACY_REGISTRY =
			DeferredRegister.createItems("pathweaver_progression");

	/**
	 * All items here stack to 1; the tonic is RARE and both handbooks are UNCOMMON.
	 */
	public static final DeferredItem<SurvivorSkillsHandbookItem> SURVIVOR_SKILLS_HANDBOOK =
			REGISTRY.registerItem(
					"survivor_skills_handbook",
					SurvivorSkillsHandbookItem::new,
					properties -> properties.stacksTo(1)
							.rarity(Rarity.UNCOMMON));

	public static final DeferredItem<RenewalTonicItem> RENEWAL_TONIC =
			REGISTRY.registerItem(
					"renewal_tonic",
					RenewalTonicItem::new,
					properties -> properties.stacksTo(1)
							.rarity(Rarity.RARE));

	public static final DeferredItem<SurvivorSkillsHandbookItem> PATHWEAVER_CODEX =
			LEGACY_REGISTRY.registerItem(
					"pathweaver_codex",
					SurvivorSkillsHandbookItem::new,
					properties -> properties.stacksTo(1).rarity(Rarity.UNCOMMON));

	private ModItems() {
	}
}
