/*
 * Standalone models: models baked on their own, outside any block state or item. BakedModels
 * gives access to them through the bakery's baking result.
 */
package de.calsator.neofab.neoforge.client.model.standalone;

import net.minecraft.client.resources.model.ModelBakery;

public final class StandaloneModelLoader {
    private StandaloneModelLoader() {
    }

    /** The baking result that holds the standalone models of one resource load. */
    public static final class BakedModels {
        private final ModelBakery.BakingResult bakingResult;

        public BakedModels(ModelBakery.BakingResult bakingResult) {
            this.bakingResult = bakingResult;
        }

        public ModelBakery.BakingResult bakingResult() {
            return bakingResult;
        }
    }
}
