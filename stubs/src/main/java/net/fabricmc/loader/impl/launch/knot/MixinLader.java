// Stand-in for Fabric Loader's Knot class loader (host), not its code: loads the program and applies its mixins.
package net.fabricmc.loader.impl.launch.knot;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * The class loader the launcher runs the program in, as Fabric's Knot does: child-first over the
 * classpath (the program, the stand-ins and their libraries), each class passed through Mixin's
 * transformer, so the mixin configs the fabric.mod.json files name apply. Mixin itself, the
 * libraries it shares with the program's mixin plugin and the JDK come from the parent.
 */
public final class MixinLader extends URLClassLoader {
    static {
        registerAsParallelCapable();
    }

    /** Left to the parent: the JDK, Mixin and what it hands the program, the logs, the tests' JUnit. */
    private static final List<String> ELTER = List.of("java.", "javax.", "jdk.", "sun.", "com.sun.", "org.spongepowered.",
            "com.google.gson.", "org.objectweb.asm.", "com.llamalad7.mixinextras.", "org.slf4j.", "org.apache.logging.log4j.",
            "org.junit.", "org.opentest4j.", "org.apiguardian.",
            MixinLader.class.getName(), MixinDienst.class.getName(), MixinLader.class.getPackageName() + ".MixinJUnit");

    private static MixinLader instanz;

    private final Map<URL, ProtectionDomain> domaenen = new ConcurrentHashMap<>();
    private IMixinTransformer transformer;
    /** The configs as Mixin holds them (it hands them out only until it has read them). */
    private final Set<Config> konfigurationen = new LinkedHashSet<>();

    private MixinLader(URL[] urls, ClassLoader parent) {
        super("knot", urls, parent);
    }

    /** The loader, set up once per JVM: Mixin started, every config added, in its DEFAULT phase. */
    public static synchronized MixinLader starten() {
        if (instanz != null) return instanz;
        var parent = MixinLader.class.getClassLoader();
        instanz = new MixinLader(klassenpfad(), parent);
        MixinDienst.lader = instanz;
        System.setProperty("mixin.env.ignoreRequired", "true");
        System.setProperty("mixin.debug.countInjections", "true");
        MixinBootstrap.init();
        instanz.transformer = MixinDienst.fabrik.createTransformer();
        for (String config : instanz.konfigurationen()) Mixins.addConfiguration(config);
        instanz.konfigurationen.addAll(Mixins.getConfigs());
        MixinExtrasBootstrap.init();
        SpaeteInjektionen.einsetzen(instanz.transformer);
        try {
            var phase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            phase.setAccessible(true);
            phase.invoke(null, MixinEnvironment.Phase.INIT);
            phase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Mixin phase", e);
        }
        return instanz;
    }

    private static URL[] klassenpfad() {
        var urls = new ArrayList<URL>();
        for (String teil : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (teil.isEmpty()) continue;
            try {
                urls.add(new File(teil).toURI().toURL());
            } catch (MalformedURLException e) {
                throw new IllegalStateException(teil, e);
            }
        }
        return urls.toArray(URL[]::new);
    }

    /** The mixin configs every fabric.mod.json on the classpath names. */
    List<String> konfigurationen() {
        var configs = new ArrayList<String>();
        try {
            for (URL url : Collections.list(getResources("fabric.mod.json"))) {
                var mod = json(url.openStream());
                if (mod.has("mixins")) mod.getAsJsonArray("mixins").forEach(c -> configs.add(c.getAsString()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return configs;
    }

    private static JsonObject json(InputStream in) throws IOException {
        try (var reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null && ELTER.stream().noneMatch(name::startsWith)) c = definieren(name);
            if (c == null) return getParent().loadClass(name);
            if (resolve) resolveClass(c);
            return c;
        }
    }

    /** The class from the classpath through Mixin's transformer, or one Mixin generates; null if neither. */
    private Class<?> definieren(String name) {
        URL url = findResource(name.replace('.', '/') + ".class");
        byte[] bytes;
        if (url == null) {
            bytes = transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), name);
        } else {
            bytes = transformer.transformClassBytes(name, name, lesen(url));
        }
        if (bytes == null) return null;
        int punkt = name.lastIndexOf('.');
        if (punkt > 0 && getDefinedPackage(name.substring(0, punkt)) == null) {
            definePackage(name.substring(0, punkt), null, null, null, null, null, null, null);
        }
        return defineClass(name, bytes, 0, bytes.length, url == null ? null : domaene(url));
    }

    /** One protection domain per classpath root, so the code source names the root (NeoFab reads it). */
    private ProtectionDomain domaene(URL url) {
        String s = url.toString();
        for (URL root : getURLs()) {
            if (s.startsWith(root.toString()) || s.startsWith("jar:" + root + "!/")) {
                return domaenen.computeIfAbsent(root, r -> new ProtectionDomain(new CodeSource(r, (Certificate[]) null), null, this, null));
            }
        }
        return null;
    }

    /** The class file as on the classpath (or the JDK's), before any transformer; null if there is none. */
    byte[] bytes(String name) throws IOException {
        String pfad = name.replace('.', '/') + ".class";
        URL url = findResource(pfad);
        if (url == null) url = getParent().getResource(pfad);
        return url == null ? null : lesen(url);
    }

    private static byte[] lesen(URL url) {
        try (var in = url.openStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    boolean geladen(String name) {
        return findLoadedClass(name) != null;
    }

    @Override
    public URL getResource(String name) {
        URL url = findResource(name);
        return url != null ? url : getParent().getResource(name);
    }

    /** Each resource once: the classpath's, then the parent's others (both see the same roots). */
    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        Set<URL> urls = new LinkedHashSet<>(Collections.list(findResources(name)));
        urls.addAll(Collections.list(getParent().getResources(name)));
        return Collections.enumeration(urls);
    }

    /**
     * Prints per mixin config which mixins applied whole, which in part (and what missed) and which
     * not at all. The classes the configs target that the run has not loaded yet are loaded first.
     */
    public void bericht(PrintStream out) throws IOException {
        for (var config : konfigurationen) {
            for (String ziel : config.getConfig().getTargets()) {
                try {
                    Class.forName(ziel, false, this);
                } catch (ClassNotFoundException | LinkageError e) {
                    out.println("  target " + ziel + " cannot be loaded: " + e);
                }
            }
        }
        int ganz = 0, teils = 0, nicht = 0;
        for (String name : konfigurationen()) {
            var config = json(getResourceAsStream(name));
            var ganzListe = new ArrayList<String>();
            var teilsListe = new ArrayList<String>();
            var nichtListe = new ArrayList<String>();
            for (String seite : List.of("mixins", "client", "server")) {
                if (!config.has(seite)) continue;
                for (var element : config.getAsJsonArray(seite)) {
                    String mixin = name + ":" + element.getAsString();
                    var fehler = MixinDienst.FEHLGESCHLAGEN.get(mixin);
                    if (!MixinDienst.ANGEWANDT.containsKey(mixin)) nichtListe.add(element.getAsString() + (fehler == null ? "" : " " + fehler));
                    else if (fehler == null) ganzListe.add(element.getAsString());
                    else teilsListe.add(element.getAsString() + " " + fehler);
                }
            }
            out.println("  " + name + ": " + ganzListe.size() + " whole, " + teilsListe.size() + " in part, "
                    + nichtListe.size() + " not at all");
            out.println("    whole: " + ganzListe);
            teilsListe.forEach(m -> out.println("    in part: " + m));
            nichtListe.forEach(m -> out.println("    not at all: " + m));
            ganz += ganzListe.size();
            teils += teilsListe.size();
            nicht += nichtListe.size();
        }
        out.println("  mixins applied whole " + ganz + ", in part " + teils + ", not at all " + nicht);
    }
}
