/*
 * Mod categories with pairwise exclusions, used to decide which mods may share a piece.
 */
package com.ixnovik.survival.equipment;

import java.util.EnumSet;
import java.util.Set;

public enum ModCategory {
    COLD_LINING, COOLING_FABRIC, WET_BARRIER, SOUND_DAMPENING, LIGHTWEIGHT_FITTINGS,
    HARD_PLATE, POCKETS, IMPACT_PADS, FLEXIBLE_JOINTS, JOINT_REINFORCEMENT,
    TOOL_HOLDER, TRADE_BADGE;

    /**
     * Every pair is listed in both directions, so the check gives the same answer from either
     * side. Categories without a case have no conflicts, and each call returns a new mutable set.
     */
    public Set<ModCategory> incompatibleWith() {
        return switch (this) {
            case COLD_LINING -> EnumSet.of(COOLING_FABRIC);
            case COOLING_FABRIC -> EnumSet.of(COLD_LINING);
            case LIGHTWEIGHT_FITTINGS -> EnumSet.of(HARD_PLATE);
            case HARD_PLATE -> EnumSet.of(LIGHTWEIGHT_FITTINGS);
            case POCKETS -> EnumSet.of(TOOL_HOLDER);
            case FLEXIBLE_JOINTS -> EnumSet.of(JOINT_REINFORCEMENT);
            case JOINT_REINFORCEMENT -> EnumSet.of(FLEXIBLE_JOINTS);
            case TOOL_HOLDER -> EnumSet.of(POCKETS);
            default -> EnumSet.noneOf(ModCategory.class);
        };
    }
}
