/*
 * Adds extra hits to a survivor-sense result, found through reflection on classes that may be
 * absent at runtime. The hits are generator block entities whose class name equals GENERATOR and
 * that report no node connections, plus hatches that gesperrteLuken finds locked. ergaenzen scans
 * the same chunk area and RADIUS as SurvivorSenseService.scan and merges these hits into the given
 * list, capped at 16. The hatch methods are resolved once and cached in static fields guarded by
 * versucht.
 */
package com.ixnovik.survival.sense;

import com.ixnovik.survival.network.SurvivorSenseResultPayload;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;

/**
 * Reflective addition of B7 targets to the sense result: unconnected safezone generators, recognized by
 * class name, and locked settlement bunker hatches. Any failure returns the given list unchanged.
 */
public final class B7Sinn {
    /**
     * Compared with the block entity's runtime class name, so the class is never referenced at
     * compile time.
     */
    private static final String GENERATOR =
            "de.ixvenia.dtczombie.power.SafezoneGeneratorBlockEntity";

    private static Method zustaende;
    private static Method ansicht;
    private static Method geometrie;
    private static Method luke;
    private static Method gesperrt;
    /**
     * Set on the first gesperrteLuken call whether or not the lookup succeeds, so the lookup is
     * never retried.
     */
    private static boolean versucht;

    private B7Sinn() {
    }

    public static List<SurvivorSenseResultPayload.Hit> ergaenzen(
            final List<SurvivorSenseResultPayload.Hit> vanilla, final ServerLevel level,
            final Vec3 pos) {
        try {
            final List<SurvivorSenseResultPayload.Hit> treffer = new ArrayList<>();
            // Distances are compared squared: 24 × 24 = 576.
            final double quadrat = (double) SurvivorSenseService.RADIUS * SurvivorSenseService.RADIUS;
            // BlockPos.containing floors the coordinate. Example: x = -0.5 minus 24 gives block
            // -25, and -25 >> 4 gives chunk -2.
            final int vonX = BlockPos.containing(pos.x - SurvivorSenseService.RADIUS, 0, 0).getX() >> 4;
            final int bisX = BlockPos.containing(pos.x + SurvivorSenseService.RADIUS, 0, 0).getX() >> 4;
            final int vonZ = BlockPos.containing(0, 0, pos.z - SurvivorSenseService.RADIUS).getZ() >> 4;
            final int bisZ = BlockPos.containing(0, 0, pos.z + SurvivorSenseService.RADIUS).getZ() >> 4;
            for (int x = vonX; x <= bisX; x++) {
                for (int z = vonZ; z <= bisZ; z++) {
                    final LevelChunk chunk = level.getChunkSource().getChunkNow(x, z);
                    if (chunk == null) {
                        continue;
                    }
                    for (final BlockEntity block : chunk.getBlockEntities().values()) {
                        // The class name must match exactly, so subclasses are not counted.
                        if (!block.getClass().getName().equals(GENERATOR)) {
                            continue;
                        }
                        final Vec3 ort = Vec3.atCenterOf(block.getBlockPos());
                        // Generators that have connections, or whose connection query fails, are
                        // skipped.
                        if (ort.distanceToSqr(pos) > quadrat || !ohneVerbindung(block)) {
                            continue;
                        }
                        // As in scan's dropped-item hits, the sixth argument is an id; it is -1
                        // because there is no entity, and the flag is true as for container hits.
                        treffer.add(new SurvivorSenseResultPayload.Hit(ort.x, ort.y, ort.z,
                                "b7_furniture:wrench", true, -1,
                                Optional.of(Component.translatable("hud.b7_survival.sense.b7_generator"))));
                    }
                }
            }
            for (final BlockPos hatch : gesperrteLuken(level)) {
                final Vec3 ort = Vec3.atCenterOf(hatch);
                if (ort.distanceToSqr(pos) > quadrat) {
                    continue;
                }
                // Hatch hits sit 0.6 above the block centre.
                treffer.add(new SurvivorSenseResultPayload.Hit(ort.x, ort.y + 0.6, ort.z,
                        "b7_furniture:bunker_hatch_classic", true, -1,
                        Optional.of(Component.translatable("hud.b7_survival.sense.b7_hatch"))));
            }
            // With no extra hits, the original list object is returned unchanged.
            if (treffer.isEmpty()) {
                return vanilla;
            }
            // Up to four of the sixteen slots are reserved for B7 hits.
            treffer.sort(Comparator.comparingDouble((SurvivorSenseResultPayload.Hit hit) ->
                    pos.distanceToSqr(hit.x(), hit.y(), hit.z())));
            // Example: 16 vanilla hits and 2 extra hits keep 14 vanilla hits and add both. With 6
            // extra hits, 12 vanilla hits are kept and the four nearest extras fill the list to
            // 16. With only 5 vanilla hits, up to 11 extras fit.
            final List<SurvivorSenseResultPayload.Hit> ergebnis =
                    new ArrayList<>(vanilla.subList(0, Math.min(vanilla.size(),
                            16 - Math.min(treffer.size(), 4))));
            for (final SurvivorSenseResultPayload.Hit neu : treffer) {
                if (ergebnis.size() < 16) {
                    ergebnis.add(neu);
                }
            }
            // The merged list is returned as an unmodifiable copy.
            return List.copyOf(ergebnis);
        } catch (final Throwable ignoriert) {
            // Any Throwable, including a linkage error during reflection, falls back to the list
            // that was passed in.
            return vanilla;
        }
    }

    /** True when the generator reports no node connections. */
    static boolean ohneVerbindung(final BlockEntity generator) {
        try {
            // getMethod finds only public methods, inherited ones included.
            final Method knoten = generator.getClass().getMethod("getNodeConnections");
            // A result that is not a Collection counts as connected, so that generator is not
            // reported.
            return knoten.invoke(generator) instanceof Collection<?> kabel && kabel.isEmpty();
        } catch (final ReflectiveOperationException | RuntimeException ignoriert) {
            return false;
        }
    }

    /** Loaded settlement bunker hatches that are currently locked; the API is looked up reflectively once. */
    static List<BlockPos> gesperrteLuken(final ServerLevel level) {
        final List<BlockPos> treffer = new ArrayList<>();
        try {
            if (!versucht) {
                versucht = true;
                final Class<?> daten = Class.forName(
                        "de.sevendaystocraft.settlements.runtime.safezone.TraderSafezoneSavedData");
                zustaende = daten.getMethod("find", MinecraftServer.class);
                ansicht = daten.getMethod("states");
                geometrie = Class.forName(
                        "de.sevendaystocraft.settlements.runtime.safezone.TraderSafezoneSavedData$View")
                        .getMethod("geometry");
                luke = Class.forName(
                        "de.sevendaystocraft.settlements.runtime.api.TraderSafezoneGeometry")
                        .getMethod("bunkerHatch");
                for (final Method methode : Class.forName(
                        "de.sevendaystocraft.settlements.runtime.safezone.TraderSafezoneHatchAccess")
                        .getDeclaredMethods()) {
                    // lockedSite is taken from the declared methods and made accessible. It is
                    // invoked below with a null receiver, so it has to be static.
                    if (methode.getName().equals("lockedSite")
                            && methode.getParameterCount() == 2) {
                        methode.setAccessible(true);
                        gesperrt = methode;
                    }
                }
            }
            // If any lookup step failed, this returns empty on every later call.
            if (zustaende == null || gesperrt == null) {
                return treffer;
            }
            final Object daten = zustaende.invoke(null, level.getServer());
            if (daten == null) {
                return treffer;
            }
            // Each saved state supplies a geometry. Its hatch counts only if that position is
            // loaded and lockedSite returns a present Optional.
            for (final Object zustand : (List<?>) ansicht.invoke(daten)) {
                final BlockPos hatch = (BlockPos) luke.invoke(geometrie.invoke(zustand));
                if (hatch != null && level.isLoaded(hatch)
                        && gesperrt.invoke(null, level, hatch) instanceof Optional<?> lock
                        && lock.isPresent()) {
                    treffer.add(hatch);
                }
            }
        } catch (final Throwable ignoriert) {
            // Clearing zustaende while versucht stays true disables the hatch lookup for all later
            // calls.
            zustaende = null;
        }
        return treffer;
    }
}
