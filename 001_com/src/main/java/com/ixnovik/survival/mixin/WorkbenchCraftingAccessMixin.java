/*
 * Exposes the CraftingMenu's access field and resolves it to a block position. A position is
 * returned only when running on the server thread and the access is bound to exactly the expected
 * level. Every failed check, null and exception yields an empty Optional.
 */
package com.ixnovik.survival.mixin;

import com.ixnovik.survival.station.WorkbenchCraftingAccess;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.CraftingMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Recovers the server workbench position bound to a crafting menu's level access. */
@Mixin(CraftingMenu.class)
public abstract class WorkbenchCraftingAccessMixin implements WorkbenchCraftingAccess {
    @Accessor("access") public abstract ContainerLevelAccess dtc$workbenchNativeAccess();

    /**
     * Empty on a null level, off the server thread, with no access, with a different level or on
     * any runtime or linkage failure.
     */
    @Override public final Optional<BlockPos> dtc$workbenchPosition(ServerLevel expectedLevel) {
        if (expectedLevel == null) return Optional.empty();
        try {
            // The binding is only read on the server thread.
            if (!expectedLevel.getServer().isSameThread()) return Optional.empty();
            ContainerLevelAccess access = dtc$workbenchNativeAccess();
            if (access == null) return Optional.empty();
            // level == expectedLevel compares references; the empty default covers an access that
            // evaluates without a bound level, and immutable() hands out a position that cannot
            // change under the caller.
            Optional<BlockPos> result = access.evaluate(
                    (level, position) -> level == expectedLevel && position != null
                            ? Optional.of(position.immutable()) : Optional.empty(),
                    Optional.empty());
            // A null from evaluate is turned into empty so callers can always chain on the result.
            return result == null ? Optional.empty() : result;
        } catch (LinkageError | RuntimeException unavailable) {
            return Optional.empty();
        }
    }

    /**
     * For example, with a menu bound to (1, 64, 1) in expectedLevel, asking for (1, 64, 1) gives
     * true; a null position, a different level or another position gives false.
     */
    @Override public final boolean dtc$workbenchAt(ServerLevel level, BlockPos position) {
        return position != null && dtc$workbenchPosition(level).filter(position::equals).isPresent();
    }
}
