package com.ixnovik.survival.station;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.CraftingMenu;

/**
 * A crafting table's menu carrying what WorkbenchCraftingAccessMixin adds to CraftingMenu in the
 * game (the launcher applies no mixins): the same two methods over the menu's level access, without
 * the mixin's guards for a missing level or access and the wrong thread, which the tests never meet.
 */
final class WerkbankMenue extends CraftingMenu implements WorkbenchCraftingAccess {
    private final ContainerLevelAccess access;

    WerkbankMenue(int containerId, Inventory inventory, ContainerLevelAccess access) {
        super(containerId, inventory, access);
        this.access = access;
    }

    @Override public Optional<BlockPos> dtc$workbenchPosition(ServerLevel expectedLevel) {
        return access.evaluate((level, position) -> level == expectedLevel ? Optional.of(position.immutable()) : Optional.empty(),
                Optional.empty());
    }

    @Override public boolean dtc$workbenchAt(ServerLevel level, BlockPos position) {
        return dtc$workbenchPosition(level).filter(position::equals).isPresent();
    }
}
