// Stand-in for Fabric Loader's Mixin service (host), not its code: Mixin's view of the launcher's class loader.
package net.fabricmc.loader.impl.launch.knot;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;
import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.logging.LoggerAdapterAbstract;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.mixin.transformer.throwables.InvalidMixinException;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.IMixinService;
import org.spongepowered.asm.service.IMixinServiceBootstrap;
import org.spongepowered.asm.service.IPropertyKey;
import org.spongepowered.asm.service.ITransformer;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.util.ReEntranceLock;

/**
 * Mixin's service for {@link MixinLader}: it hands Mixin the loader's classes (as bytes, without
 * loading them), its resources, the client side and the transformer factory, and notes which
 * mixin applied to which class and which failed, for the launcher's report. Registered in
 * META-INF/services together with its {@link Bootstrap} and {@link Eigenschaften}.
 */
public final class MixinDienst implements IMixinService, IClassProvider, IClassBytecodeProvider, ITransformerProvider,
        IClassTracker, IMixinAuditTrail {
    static MixinLader lader;
    static IMixinTransformerFactory fabrik;
    /** Per mixin ("config:Name"): the classes it applied to. */
    static final Map<String, Set<String>> ANGEWANDT = new LinkedHashMap<>();
    /** Per mixin: why it missed. */
    static final Map<String, Set<String>> FEHLGESCHLAGEN = new LinkedHashMap<>();
    private static final Set<String> UNGUELTIG = java.util.concurrent.ConcurrentHashMap.newKeySet();

    private final ReEntranceLock sperre = new ReEntranceLock(1);

    @Override public String getName() { return "Knot (stand-in)"; }
    @Override public boolean isValid() { return true; }
    @Override public void prepare() { }
    @Override public MixinEnvironment.Phase getInitialPhase() { return MixinEnvironment.Phase.PREINIT; }

    @Override
    public void offer(IMixinInternal internal) {
        if (internal instanceof IMixinTransformerFactory f) fabrik = f;
    }

    @Override public void init() { }
    @Override public void beginPhase() { }
    @Override public void checkEnv(Object bootSource) { }
    @Override public ReEntranceLock getReEntranceLock() { return sperre; }
    @Override public IClassProvider getClassProvider() { return this; }
    @Override public IClassBytecodeProvider getBytecodeProvider() { return this; }
    @Override public ITransformerProvider getTransformerProvider() { return this; }
    @Override public IClassTracker getClassTracker() { return this; }
    @Override public IMixinAuditTrail getAuditTrail() { return this; }
    @Override public Collection<String> getPlatformAgents() { return List.of("org.spongepowered.asm.launch.platform.MixinPlatformAgentDefault"); }
    @Override public IContainerHandle getPrimaryContainer() { return new ContainerHandleVirtual("knot"); }
    @Override public Collection<IContainerHandle> getMixinContainers() { return List.of(); }
    @Override public InputStream getResourceAsStream(String name) { return lader.getResourceAsStream(name); }
    /**
     * This stub always reports the client side, whatever environment is set, unlike Fabric's Knot
     * service, which takes the side name from the launcher's environment type, client or server.
     */
    @Override public String getSideName() { return "CLIENT"; }
    @Override public MixinEnvironment.CompatibilityLevel getMinCompatibilityLevel() { return MixinEnvironment.CompatibilityLevel.JAVA_8; }
    @Override public MixinEnvironment.CompatibilityLevel getMaxCompatibilityLevel() { return MixinEnvironment.CompatibilityLevel.JAVA_25; }
    @Override public ILogger getLogger(String name) { return new Protokoll(name); }

    // IClassProvider
    @Override public URL[] getClassPath() { return lader.getURLs(); }
    @Override public Class<?> findClass(String name) throws ClassNotFoundException { return Class.forName(name, true, lader); }
    @Override public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException { return Class.forName(name, initialize, lader); }
    @Override public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, MixinDienst.class.getClassLoader());
    }

    // IClassBytecodeProvider: the class file as the loader would define it, before any mixin.
    @Override public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException { return getClassNode(name, true); }
    @Override public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
        return getClassNode(name, runTransformers, ClassReader.EXPAND_FRAMES);
    }
    @Override public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException, IOException {
        byte[] bytes = lader.bytes(name.replace('/', '.'));
        if (bytes == null) throw new ClassNotFoundException(name);
        var node = new ClassNode();
        new ClassReader(bytes).accept(node, readerFlags);
        return node;
    }

    // ITransformerProvider: the launcher has no other transformers.
    @Override public Collection<ITransformer> getTransformers() { return List.of(); }
    @Override public Collection<ITransformer> getDelegatedTransformers() { return List.of(); }
    @Override public void addTransformerExclusion(String name) { }

    // IClassTracker
    @Override public void registerInvalidClass(String name) { UNGUELTIG.add(name); }
    @Override public boolean isClassLoaded(String name) { return lader.geladen(name); }
    @Override public String getClassRestrictions(String name) { return ""; }

    // IMixinAuditTrail
    @Override public void onApply(String className, String mixinName) {
        synchronized (ANGEWANDT) {
            ANGEWANDT.computeIfAbsent(name(mixinName), m -> new LinkedHashSet<>()).add(className);
        }
    }
    @Override public void onPostProcess(String className) { }
    @Override public void onGenerate(String className, String generatorName) { }

    /** "config:Name" out of Mixin's name for a mixin ("config:Name from mod ..."). */
    private static String name(String mixin) {
        return mixin.split(" ", 2)[0];
    }

    static void fehlschlag(Throwable fehler) {
        if (fehler instanceof InvalidMixinException ungueltig && ungueltig.getMixin() != null) {
            synchronized (ANGEWANDT) {
                String grund = ungueltig.getMessage().replaceFirst("(\\. No refMap|\\. Scanned| \\[handler).*", "");
                FEHLGESCHLAGEN.computeIfAbsent(name(ungueltig.getMixin().toString()), m -> new LinkedHashSet<>()).add(grund);
            }
        }
    }

    /** Mixin's log through the host's (slf4j); a failed mixin is noted for the report. */
    static final class Protokoll extends LoggerAdapterAbstract {
        private final org.slf4j.Logger log;

        Protokoll(String name) {
            super(name);
            log = LoggerFactory.getLogger(name);
        }

        @Override public String getType() { return "slf4j"; }
        @Override public void catching(org.spongepowered.asm.logging.Level level, Throwable t) { log(level, "Catching", t); }
        @Override public <T extends Throwable> T throwing(T t) { log(org.spongepowered.asm.logging.Level.WARN, "Throwing", t); return t; }

        @Override
        public void log(org.spongepowered.asm.logging.Level level, String message, Object... params) {
            for (Object p : params) if (p instanceof Throwable t) fehlschlag(t);
            log.atLevel(stufe(level)).log(message, params);
        }

        @Override
        public void log(org.spongepowered.asm.logging.Level level, String message, Throwable t) {
            fehlschlag(t);
            // A mixin's miss is one line with its reason; other faults keep their trace.
            if (t instanceof InvalidMixinException) log.atLevel(stufe(level)).log(message);
            else log.atLevel(stufe(level)).setCause(t).log(message);
        }

        private static Level stufe(org.spongepowered.asm.logging.Level level) {
            return switch (level) {
                case FATAL, ERROR -> Level.ERROR;
                case WARN -> Level.WARN;
                case INFO -> Level.INFO;
                case DEBUG -> Level.DEBUG;
                case TRACE -> Level.TRACE;
            };
        }
    }

    /** Names this service to Mixin. */
    public static final class Bootstrap implements IMixinServiceBootstrap {
        @Override public String getName() { return "Knot (stand-in)"; }
        @Override public String getServiceClassName() { return MixinDienst.class.getName(); }
        @Override public void bootstrap() { }
    }

    /** Mixin's global properties: one map for the launcher. */
    public static final class Eigenschaften implements IGlobalPropertyService {
        private static final Map<String, Object> WERTE = new HashMap<>();

        record Schluessel(String name) implements IPropertyKey { }

        @Override public IPropertyKey resolveKey(String name) { return new Schluessel(name); }
        @SuppressWarnings("unchecked")
        @Override public <T> T getProperty(IPropertyKey key) { return (T) WERTE.get(((Schluessel) key).name()); }
        @Override public void setProperty(IPropertyKey key, Object value) { WERTE.put(((Schluessel) key).name(), value); }
        @SuppressWarnings("unchecked")
        @Override public <T> T getProperty(IPropertyKey key, T defaultValue) {
            return (T) WERTE.getOrDefault(((Schluessel) key).name(), defaultValue);
        }
        @Override public String getPropertyString(IPropertyKey key, String defaultValue) {
            Object value = WERTE.get(((Schluessel) key).name());
            return value == null ? defaultValue : value.toString();
        }
    }
}
