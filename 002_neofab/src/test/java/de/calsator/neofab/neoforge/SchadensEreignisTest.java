package de.calsator.neofab.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import de.calsator.neofab.neoforge.common.CommonHooks;
import de.calsator.neofab.neoforge.common.NeoForge;
import de.calsator.neofab.neoforge.common.damagesource.DamageContainer;
import de.calsator.neofab.neoforge.event.EventHooks;
import de.calsator.neofab.neoforge.event.entity.living.LivingHealEvent;
import de.calsator.neofab.neoforge.event.entity.living.LivingIncomingDamageEvent;

import org.junit.jupiter.api.Test;

class SchadensEreignisTest {
    @Test
    void lauscherHalbiertSchadenUndVerhindertHeilenDerHakenLiestBeidesZurueck() {
        NeoForge.EVENT_BUS.addListener(LivingIncomingDamageEvent.class, e -> e.setAmount(e.getAmount() / 2));
        NeoForge.EVENT_BUS.addListener(LivingHealEvent.class, e -> e.setCanceled(true));

        var behaelter = new DamageContainer(null, null, 8.0F);
        assertFalse(CommonHooks.onEntityIncomingDamage(null, behaelter));
        assertEquals(4.0F, behaelter.getNewDamage());
        assertEquals(0.0F, EventHooks.onLivingHeal(null, 3.0F));
    }
}
