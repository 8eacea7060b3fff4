// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.entity;

/** What moved an entity. */
public enum MoverType { SELF, PLAYER, PISTON, SHULKER_BOX, SHULKER }
