/*
 * Writes one data-pack JSON listing every skill's id, tier, max level and per-level upgrade costs,
 * registered as a client data provider through gatherData. The provider fixes its output path once
 * in the constructor. run then walks Skill.values() in declaration order, asks BalanceCurves for
 * each level's cost and hands the finished tree to saveStable.
 */
package de.ixvenia.pathweaver.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.calsator.neofab.neoforge.data.event.GatherDataEvent;
import de.ixvenia.pathweaver.progression.BalanceCurves;
import de.ixvenia.pathweaver.progression.Skill;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;

public final class PathweaverDataGenerators {
	private PathweaverDataGenerators() {
	}

	public static void gatherData(GatherDataEvent.Client event) {
		event.createProvider(BalanceProfileProvider::new);
	}

	private static final class BalanceProfileProvider implements DataProvider {
		private final Path target;

		private BalanceProfileProvider(PackOutput output) {
			this.target = output.getOutputFolder(PackOutput.Target.DATA_PACK)
					.resolve("b7_skills")
					.resolve("pathweaver/balance_profile.json");
		}

		@Override
		public CompletableFuture<?> run(CachedOutput output) {
			JsonObject root = new JsonObject();
			root.addProperty("schema", 1);
			// This text is only written into the file. The numbers in upgrade_costs come from
			// BalanceCurves.upgradeCost, so changing that method means updating this string by
			// hand.
			root.addProperty("cost_formula", "round_to_five(base[tier] + growth[tier] * (level + 1)^1.65)");
			JsonArray skills = new JsonArray();
			for (Skill skill : Skill.values()) {
				JsonObject entry = new JsonObject();
				entry.addProperty("id", skill.id());
				entry.addProperty("tier", skill.tier().name());
				entry.addProperty("max_level", skill.maxLevel());
				JsonArray costs = new JsonArray();
				// Emits exactly maxLevel costs for levels 0 to maxLevel-1. For example, a max
				// level of 3 yields three entries for levels 0, 1 and 2, and a max level of 0
				// gives an empty array.
				for (int level = 0; level < skill.maxLevel(); level++) {
					costs.add(BalanceCurves.upgradeCost(skill, level));
				}
				entry.add("upgrade_costs", costs);
				skills.add(entry);
			}
			root.add("skills", skills);
			// The returned future is what the data run waits on for this file.
			return DataProvider.saveStable(output, root, this.target);
		}

		@Override
		public String getName() {
			return "DTC: Survivor Skills original balance profile";
		}
	}
}
