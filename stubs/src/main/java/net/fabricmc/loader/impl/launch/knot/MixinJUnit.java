// Stand-in for Fabric Loader's JUnit support (host), not its code: tests run in the launcher's class loader.
package net.fabricmc.loader.impl.launch.knot;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

/**
 * Sets the launcher's {@link MixinLader} up when a JUnit session opens and makes it the thread's
 * context class loader, so JUnit loads the test classes, and through them the program, with the
 * mixins applied. A test module registers it in its test resources. The misses on the stand-in,
 * which the start reports, are not logged again for every test run.
 */
public final class MixinJUnit implements LauncherSessionListener {
    @Override
    public void launcherSessionOpened(LauncherSession session) {
        System.setProperty("org.slf4j.simpleLogger.log.mixin", "error");
        Thread.currentThread().setContextClassLoader(MixinLader.starten());
    }
}
