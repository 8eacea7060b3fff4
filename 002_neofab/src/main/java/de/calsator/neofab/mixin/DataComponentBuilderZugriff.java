package de.calsator.neofab.mixin;

import java.util.Map;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Liest die Komponenten, die ein {@link DataComponentMap.Builder} bisher gesammelt hat. */
@Mixin(DataComponentMap.Builder.class)
public interface DataComponentBuilderZugriff {
    @Accessor("map")
    Map<DataComponentType<?>, Object> neofab$werte();
}
