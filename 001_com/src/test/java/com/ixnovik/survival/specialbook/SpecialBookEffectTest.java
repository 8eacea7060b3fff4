package com.ixnovik.survival.specialbook;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixnovik.survival.Programm;
import com.ixnovik.survival.registry.ModItems;

import de.calsator.neofab.neoforge.common.damagesource.DamageContainer;
import de.calsator.neofab.neoforge.event.entity.living.LivingIncomingDamageEvent;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class SpecialBookEffectTest {
    @Test
    void aMinerWhoReadTheRockfallVolumeTakesHalfTheDamageOfAFallingBlock() {
        var programm = new Programm();
        var miner = programm.beitreten("miner");
        var book = new ItemStack(ModItems.SPECIAL_BOOKS.get(new SpecialBookId(SpecialBookSeries.TIEFE_SOHLE, 6)).get());
        miner.setItemInHand(InteractionHand.MAIN_HAND, book);
        book.getItem().finishUsingItem(book, programm.level, miner);

        var rockfall = miner.damageSources().source(DamageTypes.FALLING_BLOCK);
        var event = Programm.post(new LivingIncomingDamageEvent(miner, new DamageContainer(miner, rockfall, 6.0F)));

        assertEquals(3.0F, event.getAmount(), 0.001F);
    }
}
