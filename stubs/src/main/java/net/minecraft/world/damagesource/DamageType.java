// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.damagesource;

/** A kind of damage: its message id, scaling and exhaustion. */
public record DamageType(String msgId, float exhaustion) {
}
