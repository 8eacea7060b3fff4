// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.renderer.block;

import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.resources.model.sprite.Material;

import org.jspecify.annotations.Nullable;

public class FluidModel {
    /** The textures and tint of a fluid before baking. */
    public record Unbaked(Material stillMaterial, Material flowingMaterial, @Nullable Material overlayMaterial,
            @Nullable BlockTintSource tintSource) {
    }
}
