/*
 * Checks that, for five ruled tool recipes, the gate KnowledgeRecipeGateManager holds for each id
 * satisfies that id's quality rule in KnowledgeCraftingQualityRules.
 */
package com.ixnovik.survival.knowledge;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;

import java.util.List;

import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

class KnowledgeCraftingQualityRulesTest {
    /** A ruled recipe without a gate, or whose gate misses the rule, crafts nothing (KnowledgeCraftingQuality). */
    @Test
    void theShippedGatesOfRuledToolsMatchTheirQualityRules() {
        // The Programm is created only for its side effects, before any gate is looked up.
        new Programm();
        for (var id : List.of("minecraft:stone_pickaxe", "minecraft:iron_pickaxe", "minecraft:bow",
                "minecraft:crossbow", "b7_behelf:scherbenmesser")) {
            // orElseThrow fails the test if an id lacks a gate or a rule, and a failed match
            // reports the id together with its gate.
            var gate = KnowledgeRecipeGateManager.gate(Identifier.parse(id)).orElseThrow();
            assertTrue(KnowledgeCraftingQualityRules.rule(id).orElseThrow().matches(id, gate), id + ": " + gate);
        }
    }
}
