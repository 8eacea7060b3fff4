package com.ixnovik.survival.station;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixnovik.survival.Programm;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** A crafting table replaced by another block gives up its lockpick entry at once, not at the next server tick. */
class WorkbenchReplacedTest {
    @Test
    void aCraftingTableReplacedByStoneRetiresItsLockpickEntry() {
        var programm = new Programm();
        var pos = new BlockPos(3, 64, 3);
        programm.level.setBlock(pos, Blocks.CRAFTING_TABLE.defaultBlockState(), 3);
        var ledger = WorkbenchLockpickLedger.get(programm.level, true);
        ledger.enter(pos);
        ledger.create(programm.level, pos);
        ledger.leave(pos);

        programm.level.setBlock(pos, Blocks.STONE.defaultBlockState(), 3);

        assertTrue(ledger.read(programm.level, pos).removed());
    }
}
