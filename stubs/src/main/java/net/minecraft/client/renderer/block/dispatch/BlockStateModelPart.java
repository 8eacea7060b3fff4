// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;

import org.jspecify.annotations.Nullable;

public interface BlockStateModelPart {
    List<BakedQuad> getQuads(@Nullable Direction direction);
}
