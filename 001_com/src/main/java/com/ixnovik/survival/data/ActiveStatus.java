/*
 * Holds one timed status by id, with its remaining ticks and amplifier; its codec rejects negative
 * counts and defaults a missing amplifier to 0.
 */
package com.ixnovik.survival.data;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.Identifier;
import net.minecraft.util.ExtraCodecs;

public record ActiveStatus(Identifier id,
                           int remainingTicks,
                           int amplifier) {

  public static final Codec<ActiveStatus> CODEC = RecordCodecBuilder.create(
      instance -> instance.group(
              Identifier.CODEC.fieldOf("id").forGetter(ActiveStatus::id),
              ExtraCodecs.NON_NEGATIVE_INT.fieldOf("remaining_ticks")
                  .forGetter(ActiveStatus::remainingTicks),
              ExtraCodecs.NON_NEGATIVE_INT.optionalFieldOf("amplifier", 0)
                  .forGetter(ActiveStatus::amplifier))
          .apply(instance, ActiveStatus::new));

  /**
   * Returns a new status whose remaining time floors at zero, so 5 remaining ticks advanced by 20
   * gives 0, not -15.
   */
  public ActiveStatus tick(int ticks) {
    return new ActiveStatus(id, Math.max(0, remainingTicks - ticks), amplifier);
  }
}
