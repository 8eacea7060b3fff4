// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.resources.model.cuboid;

import com.mojang.math.Quadrant;

import net.minecraft.client.renderer.block.dispatch.ModelState;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;

import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.jspecify.annotations.Nullable;

/** Bakes one face of a cuboid into a quad spanning the box from..to on that face (no rotation applied). */
public class FaceBakery {
    private FaceBakery() {
    }

    public static BakedQuad bakeQuad(ModelBaker.Interner interner, Vector3fc from, Vector3fc to, CuboidFace.UVs uvs,
            Quadrant uvRotation, BakedQuad.MaterialInfo materialInfo, Direction direction, ModelState state,
            @Nullable CuboidRotation rotation) {
        Vector3f min = new Vector3f(from).min(to);
        Vector3f max = new Vector3f(from).max(to);
        return new BakedQuad(interner.vector(new Vector3f(min.x, min.y, min.z)),
                interner.vector(new Vector3f(min.x, max.y, min.z)), interner.vector(new Vector3f(max.x, max.y, max.z)),
                interner.vector(new Vector3f(max.x, min.y, max.z)), direction, materialInfo);
    }
}
