// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.scores;

/** A scoreboard team of players. */
public class PlayerTeam {
    private final String name;

    public PlayerTeam(String name) {
        this.name = name;
    }

    public String getName() { return name; }
}
