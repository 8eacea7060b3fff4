// Stand-in for Minecraft 26.x (host game), not its code: only the members this program calls.
package net.minecraft.world.effect;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class MobEffect {
    private final MobEffectCategory category;
    private final int color;

    protected MobEffect(MobEffectCategory category, int color) {
        this.category = category;
        this.color = color;
    }

    public MobEffectCategory getCategory() {
        return category;
    }

    public int getColor() {
        return color;
    }

    public boolean isBeneficial() {
        return category == MobEffectCategory.BENEFICIAL;
    }

    /**
     * An effect with no registry id gets the key effect.unnamed here, while the game's
     * Util.makeDescriptionId gives effect.unregistered_sadface.
     */
    public Component getDisplayName() {
        Identifier id = BuiltInRegistries.MOB_EFFECT.getKey(this);
        return Component.translatable(id != null ? id.toLanguageKey("effect") : "effect.unnamed");
    }
}
