/*
 * Holds per-frame station data that StationRenderer copies from the block entity and that
 * StationModel and submit read; the defaults apply before extraction.
 */
package com.ixnovik.survival.station.client;

import com.ixnovik.survival.station.StationKind;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.core.Direction;

public final class StationRenderState extends BlockEntityRenderState {
    StationKind kind = StationKind.FORGE;
    Direction facing = Direction.NORTH;
    boolean lit;
    boolean working;
    float time;
    /**
     * Opaque white in ARGB. extractRenderState overwrites it with the flickering grey glow.
     */
    int glow = 0xFFFFFFFF;
}
