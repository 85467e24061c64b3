package org.quatelor.stellarcreateoptimization;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;

import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;
import org.quatelor.stellarcreateoptimization.config.StellarServerConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The mod's entry point. The mixin plugin loads this class before any game class exists, so its
 * static init holds the logger alone.
 */
@Mod(StellarCreateOptimization.MOD_ID)
public final class StellarCreateOptimization {
    public static final String MOD_ID = "stellarcreateoptimization";
    public static final Logger LOGGER = LoggerFactory.getLogger("StellarCreateOptimization");

    public StellarCreateOptimization(IEventBus modBus, ModContainer container) {
        // The @EventBusSubscriber classes are registered by the loader; only the configs are ours to hand on.
        container.registerConfig(ModConfig.Type.CLIENT, StellarClientConfig.SPEC);
        container.registerConfig(ModConfig.Type.SERVER, StellarServerConfig.SPEC);
    }
}
