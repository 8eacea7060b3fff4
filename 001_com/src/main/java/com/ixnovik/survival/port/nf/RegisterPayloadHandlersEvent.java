/*
 * Hands out PayloadRegistrar instances cached per mod id and version. run wraps a mod id in an
 * instance and passes it to a consumer, whose registrar(version) calls go to the static cache.
 */
package com.ixnovik.survival.port.nf;

import com.ixnovik.survival.port201.PayloadRegistrar;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceLocation;

public final class RegisterPayloadHandlersEvent {
   private static final Map<String, PayloadRegistrar> REGISTRARS = new ConcurrentHashMap<>();
   private final String modId;

   private RegisterPayloadHandlersEvent(String modId) {
      this.modId = modId;
   }

   public static void run(String modId, Consumer<RegisterPayloadHandlersEvent> consumer) {
      consumer.accept(new RegisterPayloadHandlersEvent(modId));
   }

   public static PayloadRegistrar registrar(String modId, String version) {
      // The key joins id and version with a bar, so repeated requests share one registrar; the
      // channel path is "net_" followed by the sanitized version.
      return REGISTRARS.computeIfAbsent(modId + "|" + version, key -> new PayloadRegistrar(new ResourceLocation(modId, "net_" + sanitize(version)), version));
   }

   public PayloadRegistrar registrar(String version) {
      return registrar(this.modId, version);
   }

   private static String sanitize(String value) {
      StringBuilder builder = new StringBuilder();

      // Lowercases with the root locale so the result does not depend on the system locale, e.g.
      // "V2" becomes "v2" before the check; any character the check rejects becomes an underscore.
      for (char c : value.toLowerCase(Locale.ROOT).toCharArray()) {
         builder.append(ResourceLocation.m_135828_(c) ? c : '_');
      }

      return builder.toString();
   }
}
