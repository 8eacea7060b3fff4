// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

/** The vanilla effects the program names. */
public final class MobEffects {
    private MobEffects() {}

    public static final Holder<MobEffect> SPEED = Holder.direct(new MobEffect(MobEffectCategory.BENEFICIAL, 0x33EBFF));
    public static final Holder<MobEffect> SLOWNESS = Holder.direct(new MobEffect(MobEffectCategory.HARMFUL, 0x8BAFE0));
    public static final Holder<MobEffect> HASTE = Holder.direct(new MobEffect(MobEffectCategory.BENEFICIAL, 0xD9C043));
    public static final Holder<MobEffect> REGENERATION = Holder.direct(new MobEffect(MobEffectCategory.BENEFICIAL, 0xCD5CAB));
}
