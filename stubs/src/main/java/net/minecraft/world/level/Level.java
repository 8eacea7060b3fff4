// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.level;

public class Level {
    // --- added by the server stand-in (issue 10) so ServerLevel can extend it; keep the owner's ---
    public static final net.minecraft.resources.ResourceKey<Level> OVERWORLD = net.minecraft.resources.ResourceKey.create(
            net.minecraft.core.registries.Registries.DIMENSION, net.minecraft.resources.Identifier.withDefaultNamespace("overworld"));

    public Level() {
        this(OVERWORLD, false);
    }

    public Level(net.minecraft.resources.ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
    }

    private final net.minecraft.resources.ResourceKey<Level> dimension;

    public net.minecraft.resources.ResourceKey<Level> dimension() { return dimension; }

    public net.minecraft.server.MinecraftServer getServer() { return null; }
}
