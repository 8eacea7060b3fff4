package de.calsator.neofab.mixin;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderOwner;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Liest den Besitzer (das Register-Lookup) einer {@link Holder.Reference}. */
@Mixin(Holder.Reference.class)
public interface HolderReferenceZugriff {
    @Accessor("owner")
    HolderOwner<?> neofab$besitzer();
}
