// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;

/** Something that happened that sculk sensors can hear. */
public record GameEvent(int notificationRadius) {
    public static final Holder<GameEvent> BLOCK_PLACE = Holder.direct(new GameEvent(16));
}
