package de.calsator.neofab.neoforge.common.world;

import net.minecraft.world.level.levelgen.structure.Structure;

/** Die Angaben eines Bauwerks, wie sie nach allen Änderungen der Mods gelten; ohne Änderungen die
 *  des Bauwerks selbst. */
public final class ModifiableStructureInfo {
    private final Structure originalStructure;
    private Structure modifiedStructure;

    private ModifiableStructureInfo(Structure originalStructure) {
        this.originalStructure = originalStructure;
    }

    public static ModifiableStructureInfo von(Structure structure) {
        return new ModifiableStructureInfo(structure);
    }

    public Structure getOriginalStructureInfo() {
        return originalStructure;
    }

    /** Die geänderten Angaben, oder null, solange keine Mod etwas änderte. */
    public Structure getModifiedStructureInfo() {
        return modifiedStructure;
    }

    /** Die geltenden Angaben: geändert, sonst ursprünglich. */
    public Structure get() {
        return modifiedStructure != null ? modifiedStructure : originalStructure;
    }

    public void setModifiedStructureInfo(Structure structure) {
        this.modifiedStructure = structure;
    }
}
