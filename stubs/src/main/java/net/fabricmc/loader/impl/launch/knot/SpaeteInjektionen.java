// Part of the launcher's stand-in for Fabric's Knot (host): MixinExtras' late injections, one miss at a time.
package net.fabricmc.loader.impl.launch.knot;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.ext.Extensions;
import org.spongepowered.asm.mixin.transformer.ext.IExtension;
import org.spongepowered.asm.mixin.transformer.ext.ITargetClassContext;
import org.spongepowered.asm.mixin.transformer.throwables.InvalidMixinException;

import com.llamalad7.mixinextras.injector.LateInjectionApplicatorExtension;

/**
 * Stands in for MixinExtras' extension that applies its late injectors (WrapOperation and the
 * like) after all mixins of a class: the same two rounds (inject, then check), but a miss there
 * (an injection point the stand-in lacks) fails only that injector, with a warning, as Mixin's own
 * injectors fail only their mixin; MixinExtras' extension lets it fail the whole class, which
 * then loads with no mixin at all. It takes the queued injections from MixinExtras' extension.
 */
final class SpaeteInjektionen implements IExtension {
    private final IExtension original;
    private final Map<ITargetClassContext, Map<String, List<Runnable[]>>> warteschlange;

    @SuppressWarnings("unchecked")
    private SpaeteInjektionen(IExtension original) throws ReflectiveOperationException {
        this.original = original;
        Field feld = LateInjectionApplicatorExtension.class.getDeclaredField("QUEUED_INJECTIONS");
        feld.setAccessible(true);
        warteschlange = (Map<ITargetClassContext, Map<String, List<Runnable[]>>>) feld.get(null);
    }

    /** Puts this in the place of MixinExtras' extension in the transformer's list. */
    @SuppressWarnings("unchecked")
    static void einsetzen(IMixinTransformer transformer) {
        try {
            var erweiterungen = (Extensions) transformer.getExtensions();
            Field feld = Extensions.class.getDeclaredField("extensions");
            feld.setAccessible(true);
            var liste = (List<IExtension>) feld.get(erweiterungen);
            for (int i = 0; i < liste.size(); i++) {
                if (liste.get(i) instanceof LateInjectionApplicatorExtension) liste.set(i, new SpaeteInjektionen(liste.get(i)));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("MixinExtras' late injections", e);
        }
    }

    @Override public boolean checkActive(MixinEnvironment environment) { return original.checkActive(environment); }
    @Override public void preApply(ITargetClassContext context) { original.preApply(context); }
    @Override public void export(MixinEnvironment env, String name, boolean force, org.objectweb.asm.tree.ClassNode node) {
        original.export(env, name, force, node);
    }

    @Override
    public void postApply(ITargetClassContext context) {
        var proArt = warteschlange.remove(context);
        if (proArt == null) return;
        for (var injektionen : proArt.values()) {
            for (var injektion : injektionen) versuchen(injektion[0]);
            for (var injektion : injektionen) versuchen(injektion[1]);
        }
    }

    private static void versuchen(Runnable schritt) {
        try {
            schritt.run();
        } catch (InvalidMixinException fehler) {
            MixinDienst.fehlschlag(fehler);
            LoggerFactory.getLogger("mixin").warn("Mixin {} missed: {}", fehler.getMixin(), fehler.getMessage());
        }
    }
}
