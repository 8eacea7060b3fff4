package de.calsator.neofab.neoforge.fluids;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

/** Die Art eines Fluids (Wasser, Lava...), wie sie Entitäten erleben: worin sie schwimmen, atmen
 *  oder ertrinken. Die Arten des Spiels gehen auf dessen Fluid-Tag zurück. */
public class FluidType {
    private static final Map<TagKey<Fluid>, FluidType> NACH_TAG = new ConcurrentHashMap<>();
    /** Die Art der leeren Stelle. */
    public static final FluidType EMPTY = new FluidType("empty", null);

    private final String name;
    private final TagKey<Fluid> vanillaTag;

    protected FluidType(String name, TagKey<Fluid> vanillaTag) {
        this.name = name;
        this.vanillaTag = vanillaTag;
    }

    /** Die Art zu einem Fluid-Tag des Spiels, je Tag genau eine. */
    public static FluidType vanilla(String name, TagKey<Fluid> tag) {
        return NACH_TAG.computeIfAbsent(tag, t -> new FluidType(name, t));
    }

    /** Die Art des Fluids in diesem Zustand; ohne passende Art {@link #EMPTY}. */
    public static FluidType von(FluidState state) {
        if (state == null || state.isEmpty()) {
            return EMPTY;
        }
        for (var art : NACH_TAG.values()) {
            if (state.is(art.vanillaTag)) {
                return art;
            }
        }
        return EMPTY;
    }

    /** Der Fluid-Tag des Spiels, auf den diese Art zurückgeht, oder null. */
    public TagKey<Fluid> vanillaTag() {
        return vanillaTag;
    }

    /** Gehört das Fluid in diesem Zustand zu dieser Art? */
    public boolean passt(FluidState state) {
        return state != null && !state.isEmpty() && vanillaTag != null && state.is(vanillaTag);
    }

    public boolean isAir() {
        return this == EMPTY;
    }

    @Override
    public String toString() {
        return name;
    }
}
