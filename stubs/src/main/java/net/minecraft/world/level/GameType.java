// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.level;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Abilities;

/** A game mode. */
public enum GameType {
    SURVIVAL("survival"),
    CREATIVE("creative"),
    ADVENTURE("adventure"),
    SPECTATOR("spectator");

    private final String name;

    GameType(String name) {
        this.name = name;
    }

    public String getName() { return name; }

    public Component getLongDisplayName() { return Component.translatable("gameMode." + name); }

    public boolean isCreative() { return this == CREATIVE; }

    /** The mode's number, as packets carry it. */
    public int getId() { return ordinal(); }

    public static GameType byId(int id) { return values()[id]; }

    /** Sets what a player in this mode may do: creative and spectator fly and take no harm, creative builds at once. */
    public void updatePlayerAbilities(Abilities abilities) {
        abilities.mayfly = this == CREATIVE || this == SPECTATOR;
        if (!abilities.mayfly) abilities.flying = false;
        abilities.invulnerable = abilities.mayfly;
        abilities.instabuild = this == CREATIVE;
    }
}
