// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.client.resources.model.cuboid;

import com.google.gson.Gson;

import net.minecraft.client.resources.model.UnbakedModel;

/** A model made of cuboids, read from JSON. */
public class CuboidModel implements UnbakedModel {
    private static final Gson GSON = new Gson();
}
