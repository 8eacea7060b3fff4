package com.ixnovik.survival.station;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.CraftingMenu;

/**
 * A crafting table's menu carrying what WorkbenchCraftingAccessMixin adds to CraftingMenu in the
 * game (the launcher applies no mixins): the same two methods over the menu's level access.
 */
final class WerkbankMenue extends CraftingMenu implements WorkbenchCraftingAccess {
    private final ContainerLevelAccess access;

    WerkbankMenue(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(containerId, inventory, access);
        this.access = access;
    }

    @Override public Optional<BlockPos> dtc$workbenchPosition(ServerLevel expectedLevel) {
        if (expectedLevel == null) return Optional.empty();
        try {
            if (!expectedLevel.getServer().isSameThread()) return Optional.empty();
            if (access == null) return Optional.empty();
            Optional<BlockPos> result = access.evaluate(
                    (level, position) -> level == expectedLevel && position != null
                            ? Optional.of(position.immutable()) : Optional.empty(),
                    Optional.empty());
            return result == null ? Optional.empty() : result;
        } catch (LinkageError | RuntimeException unavailable) {
            return Optional.empty();
        }
    }

    @Override public boolean dtc$workbenchAt(ServerLevel level, BlockPos position) {
        return position != null && dtc$workbenchPosition(level).filter(position::equals).isPresent();
    }
}
