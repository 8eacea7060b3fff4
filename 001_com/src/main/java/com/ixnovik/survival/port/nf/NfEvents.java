/*
 * Bridges Forge tick and pickup events to this package's event types by posting new events on the
 * same bus. init registers three listeners and the damage events only on its first call; the
 * registered flag makes later calls do nothing, and synchronization stops two concurrent callers
 * from both registering. Each tick listener picks the Pre or Post variant from the Forge phase,
 * START giving Pre.
 */
package com.ixnovik.survival.port.nf;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.Event;

public final class NfEvents {
   private static boolean registered;

   private NfEvents() {
   }

   public static synchronized void init() {
      if (!registered) {
         registered = true;
         MinecraftForge.EVENT_BUS.addListener(NfEvents::playerTick);
         MinecraftForge.EVENT_BUS.addListener(NfEvents::serverTick);
         MinecraftForge.EVENT_BUS.addListener(NfEvents::itemPickup);
         DamageEvents.init();
      }
   }

   /**
    * Returns the same event after posting, so callers can read what listeners changed on it.
    */
   public static <E extends Event> E post(E event) {
      MinecraftForge.EVENT_BUS.post(event);
      return event;
   }

   private static void playerTick(TickEvent.PlayerTickEvent event) {
      MinecraftForge.EVENT_BUS.post(event.phase == TickEvent.Phase.START ? new PlayerTickEvent.Pre(event.player) : new PlayerTickEvent.Post(event.player));
   }

   private static void serverTick(TickEvent.ServerTickEvent event) {
      MinecraftForge.EVENT_BUS.post(event.phase == TickEvent.Phase.START ? new ServerTickEvent.Pre(event::haveTime, event.getServer()) : new ServerTickEvent.Post(event::haveTime, event.getServer()));
   }

   private static void itemPickup(PlayerEvent.ItemPickupEvent event) {
      MinecraftForge.EVENT_BUS.post(new ItemEntityPickupEvent.Post(event.getEntity(), event.getOriginalEntity(), event.getStack()));
   }
}
