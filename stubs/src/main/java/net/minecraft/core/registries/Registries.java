// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.core.registries;

public class Registries {
    // --- added by the world stand-in (issue 9) until the owner's version lands; keep the owner's ---
    public static final net.minecraft.resources.ResourceKey<net.minecraft.core.Registry<net.minecraft.world.damagesource.DamageType>> DAMAGE_TYPE =
            net.minecraft.resources.ResourceKey.createRegistryKey(net.minecraft.resources.Identifier.withDefaultNamespace("damage_type"));
}
