/*
 * Routes paid melee damage to a block through BlockHpApi. For glass that is not part of a door, it
 * records the impact in a thread-local while the damage is applied. A break event handler can then
 * call matches to tell whether a break came from this exact hit, comparing level, player, position
 * and the block state read before damage. Impacts nest: an inner damage call on the same thread
 * saves the outer impact and restores it afterwards.
 */
package com.ixnovik.survival.engine;

import de.ixvenia.dtccore.api.BlockHpApi;
import de.ixvenia.dtccore.blockhp.BlockHpProfile;
import de.ixvenia.dtccore.blockhp.BlockHpProfiles;
import de.ixvenia.dtccore.blockhp.BlockMaterial;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.state.BlockState;
import de.calsator.neofab.neoforge.event.level.block.BreakBlockEvent;

/** Server-authoritative glass shatter for the kick path. */
public final class PaidDoorKickShatter {
    private static final ThreadLocal<Impact> ACTIVE = new ThreadLocal<>();

    private PaidDoorKickShatter() {
    }

    /**
     * Applies melee damage to the block. For glass that is not part of a door, the impact is recorded
     * while the damage is applied so the resulting break event can be matched.
     */
    public static BlockHpApi.DamageResult damage(
            ServerLevel level, BlockPos pos, double paidDamage, ServerPlayer actor) {
        var initial = level.getBlockState(pos);
        var profile = BlockHpProfiles.resolve(initial, level, pos);
        // Non-glass, unprofiled, door or cross-level hits make the same damage call but leave
        // ACTIVE untouched, so their breaks match only an outer impact if one is active.
        if (actor.level() != level || profile == null
                || profile.material() != BlockMaterial.GLASS
                || BlockHpApi.doorMaster(level, pos).isPresent()) {
            return BlockHpApi.damage(
                    level, pos, paidDamage, 0.0, BlockHpApi.DamageKind.MELEE, actor);
        }
        // Keep any outer impact so it is restored after a nested call returns.
        var previous = ACTIVE.get();
        // The recorded state is the one read before damage, so matches compares the event against
        // the pre-break block state by identity.
        ACTIVE.set(new Impact(level, pos.immutable(), initial, actor));
        try {
            return BlockHpApi.damage(
                    level, pos, paidDamage, 0.0, BlockHpApi.DamageKind.MELEE, actor);
        } finally {
            if (previous == null) {
                ACTIVE.remove();
            } else {
                ACTIVE.set(previous);
            }
        }
    }

    /** Whether the break event belongs to the impact currently being applied on this thread. */
    static boolean matches(BreakBlockEvent event) {
        // ACTIVE holds a value only during a damage call, so outside one this returns false;
        // level, player and state are compared by reference.
        var impact = ACTIVE.get();
        return impact != null
                && impact.level() == event.getLevel()
                && impact.actor() == event.getPlayer()
                && impact.pos().equals(event.getPos())
                && impact.state() == event.getState();
    }

    private record Impact(ServerLevel level, BlockPos pos, BlockState state, ServerPlayer actor) {
    }
}
