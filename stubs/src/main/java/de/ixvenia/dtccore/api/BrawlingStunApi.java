// Stand-in for another mod of the modpack (b7_core, b7_arsenal or b7_decor): a small working replacement written from its callers.
package de.ixvenia.dtccore.api;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

/** The brawling stun b7_core puts on targets; without b7_core's combat no target carries one. */
public final class BrawlingStunApi {
    private BrawlingStunApi() {
    }

    public static MobEffectInstance readExisting(LivingEntity target) {
        return null;
    }
}
