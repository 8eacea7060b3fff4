/*
 * Mod entry point for the common side. The constructor attaches every deferred registry and event
 * listener to the mod event bus and registers the local config. id and legacyId build resource
 * identifiers in the current namespace and the legacy namespace.
 */
package de.ixvenia.pathweaver;

import de.calsator.neofab.Bruecke;
import net.neoforged.bus.api.IEventBus;
import de.calsator.neofab.fml.ModContainer;
import de.calsator.neofab.fml.common.Mod;
import de.calsator.neofab.fml.config.ModConfig;
import de.calsator.neofab.neoforge.data.event.GatherDataEvent;
import de.calsator.neofab.neoforge.event.RegisterGameTestsEvent;
import de.calsator.neofab.neoforge.network.event.RegisterPayloadHandlersEvent;
import de.ixvenia.pathweaver.config.ProgressionConfig;
import de.ixvenia.pathweaver.data.PathweaverDataGenerators;
import de.ixvenia.pathweaver.gametest.ProgressionGameTests;
import de.ixvenia.pathweaver.network.PathweaverNetwork;
import de.ixvenia.pathweaver.registry.ModAttachments;
import de.ixvenia.pathweaver.registry.ModCreativeTabs;
import de.ixvenia.pathweaver.registry.ModItems;
import de.ixvenia.pathweaver.registry.ModMenus;

import net.minecraft.resources.Identifier;

@Mod(PathweaverProgression.MOD_ID)
public final class PathweaverProgression {
    public static final String MOD_ID = "b7_skills";
    public static final String LEGACY_MOD_ID = "pathweaver_progression";

    public PathweaverProgression(final IEventBus bus, final ModContainer container) {
        ModAttachments.REGISTRY.register(bus);
        ModItems.REGISTRY.register(bus);
        // Items are registered through both the current registry and the legacy registry.
        ModItems.LEGACY_REGISTRY.register(bus);
        ModCreativeTabs.REGISTRY.register(bus);
        ModMenus.REGISTRY.register(bus);
        ProgressionGameTests.TEST_FUNCTIONS.register(bus);

        // These listeners fire later, when the bus posts each event. Data generation listens only
        // to the client variant of GatherDataEvent.
        Bruecke.addListener(bus, PathweaverNetwork::registerPayloads, RegisterPayloadHandlersEvent.class);
        Bruecke.addListener(bus, PathweaverDataGenerators::gatherData, GatherDataEvent.Client.class);
        Bruecke.addListener(bus, ProgressionGameTests::register, RegisterGameTestsEvent.class);

        // The config file name is built from LEGACY_MOD_ID, giving
        // pathweaver_progression-common.toml.
        container.registerConfig(ModConfig.Type.LOCAL, ProgressionConfig.SPEC,
                LEGACY_MOD_ID + "-common.toml");
    }

    public static Identifier id(final String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }

    /**
     * Use this for identifiers that live in the pathweaver_progression namespace.
     */
    public static Identifier legacyId(final String path) {
        return Identifier.fromNamespaceAndPath(LEGACY_MOD_ID, path);
    }
}
