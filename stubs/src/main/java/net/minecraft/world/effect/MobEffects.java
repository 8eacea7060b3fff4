// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

/** The vanilla effects; their registry holders come with the registry stand-in. */
public final class MobEffects {
    private MobEffects() {}

    public static final Holder<MobEffect> SPEED = null;
    public static final Holder<MobEffect> SLOWNESS = null;
    public static final Holder<MobEffect> HASTE = null;
    public static final Holder<MobEffect> REGENERATION = null;
}
