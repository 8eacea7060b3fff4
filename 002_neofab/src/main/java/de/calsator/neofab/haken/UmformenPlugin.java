package de.calsator.neofab.haken;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.objectweb.asm.tree.ClassNode;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/** Plugin der Mixin-Konfiguration {@code b7_neofab.mixins.json}: formt jede Zielklasse aus
 *  {@link Umformen#ZIELE} um, bevor die Mixins der Konfiguration auf sie angewandt werden. Mixin
 *  reicht dem Plugin nur Klassen, auf die ein Mixin dieser Konfiguration zielt. */
public final class UmformenPlugin implements IMixinConfigPlugin {
    /** Schon umgeformte Klassen: preApply kommt einmal je Mixin, das auf die Klasse zielt. */
    private final Set<String> umgeformt = new HashSet<>();

    @Override
    public void onLoad(String mixinPackage) {
        Umformen.LOG = LoggerFactory.getLogger("NeoFab")::info;
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        return true;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
        if (Umformen.ZIELE.contains(targetClass.name) && umgeformt.add(targetClass.name)) {
            Umformen.umformen(targetClass);
        }
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }
}
