/*
 * Reports a player breaking a block: the world, position and state go to BlockEvent, and the
 * player is kept here.
 */
package de.calsator.neofab.neoforge.event.level.block;

import de.calsator.neofab.neoforge.event.level.BlockEvent;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.ICancellableEvent;

/** Ein Spieler baut einen Block ab; abgebrochen bleibt der Block stehen. */
public class BreakBlockEvent extends BlockEvent implements ICancellableEvent {
    private final Player player;

    public BreakBlockEvent(Level level, BlockPos pos, BlockState state, Player player) {
        super(level, pos, state);
        this.player = player;
    }

    @Override
    public Level getLevel() {
        // Only a Level reaches the superclass constructor, so narrowing the LevelAccessor back to
        // Level cannot fail.
        return (Level) super.getLevel();
    }

    public Player getPlayer() {
        return player;
    }
}
