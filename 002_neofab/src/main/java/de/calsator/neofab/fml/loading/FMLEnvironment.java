package de.calsator.neofab.fml.loading;

import de.calsator.neofab.api.distmarker.Dist;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;

/** Die Umgebung, in der das Programm läuft, wie Fabric sie meldet. */
public final class FMLEnvironment {
    private FMLEnvironment() {
    }

    /** Die physische Seite: Fabrics Umgebungsart übersetzt. */
    public static Dist getDist() {
        return FabricLoader.getInstance().getEnvironmentType() == EnvType.CLIENT ? Dist.CLIENT : Dist.DEDICATED_SERVER;
    }

    /** Ob das Programm in einer Entwicklungsumgebung läuft. */
    public static boolean isProduction() {
        return !FabricLoader.getInstance().isDevelopmentEnvironment();
    }
}
