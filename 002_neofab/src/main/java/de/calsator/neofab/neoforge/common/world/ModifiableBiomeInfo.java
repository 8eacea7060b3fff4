package de.calsator.neofab.neoforge.common.world;

import net.minecraft.world.level.biome.Biome;

/** Die Angaben eines Bioms, wie sie nach allen Änderungen der Mods gelten; ohne Änderungen die
 *  des Bioms selbst. */
public final class ModifiableBiomeInfo {
    private final Biome originalBiome;
    private Biome modifiedBiome;

    private ModifiableBiomeInfo(Biome originalBiome) {
        this.originalBiome = originalBiome;
    }

    public static ModifiableBiomeInfo von(Biome biome) {
        return new ModifiableBiomeInfo(biome);
    }

    public Biome getOriginalBiomeInfo() {
        return originalBiome;
    }

    /** Die geänderten Angaben, oder null, solange keine Mod etwas änderte. */
    public Biome getModifiedBiomeInfo() {
        return modifiedBiome;
    }

    /** Die geltenden Angaben: geändert, sonst ursprünglich. */
    public Biome get() {
        return modifiedBiome != null ? modifiedBiome : originalBiome;
    }

    public void setModifiedBiomeInfo(Biome biome) {
        this.modifiedBiome = biome;
    }
}
