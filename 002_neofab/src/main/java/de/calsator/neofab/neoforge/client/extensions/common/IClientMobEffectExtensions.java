/*
 * Client-side extras of a mob effect. Without a registered extension an effect uses the
 * defaults, which show every effect in the GUI.
 */
package de.calsator.neofab.neoforge.client.extensions.common;

import net.minecraft.world.effect.MobEffectInstance;

public interface IClientMobEffectExtensions {
    IClientMobEffectExtensions DEFAULT = new IClientMobEffectExtensions() {
    };

    /** The extension for this effect instance's effect. */
    static IClientMobEffectExtensions of(MobEffectInstance instance) {
        return DEFAULT;
    }

    /** Whether the effect shows in the inventory and HUD effect lists. */
    default boolean isVisibleInGui(MobEffectInstance instance) {
        return true;
    }
}
