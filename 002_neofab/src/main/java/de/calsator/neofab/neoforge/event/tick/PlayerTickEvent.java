/*
 * Defines the events before and after a player's tick. Both only pass the player to PlayerEvent,
 * so they differ in type alone, and a listener picks one by subscribing to Pre or Post.
 */
package de.calsator.neofab.neoforge.event.tick;

import de.calsator.neofab.neoforge.event.entity.player.PlayerEvent;

import net.minecraft.world.entity.player.Player;

/** Jeder Tick eines Spielers, davor ({@link Pre}) und danach ({@link Post}). */
public abstract class PlayerTickEvent extends PlayerEvent {
    protected PlayerTickEvent(Player player) {
        super(player);
    }

    public static class Pre extends PlayerTickEvent {
        public Pre(Player player) {
            super(player);
        }
    }

    public static class Post extends PlayerTickEvent {
        public Post(Player player) {
            super(player);
        }
    }
}
