// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.resources.model.geometry;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;

import org.jspecify.annotations.Nullable;

/** Baked quads, without cull face or by the face they are culled with. */
public class QuadCollection {
    public static final QuadCollection EMPTY = new QuadCollection(List.of());
    private final List<BakedQuad> all;

    public QuadCollection(List<BakedQuad> all) {
        this.all = List.copyOf(all);
    }

    public List<BakedQuad> getQuads(@Nullable Direction direction) {
        List<BakedQuad> quads = new ArrayList<>();
        for (BakedQuad quad : all) {
            if (direction == null || quad.direction() == direction) {
                quads.add(quad);
            }
        }
        return quads;
    }
}
