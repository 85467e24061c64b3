/*
 * Holds the mod's server-side tuning options and mirrors them into volatile static fields, which
 * the getters return. The static block builds SPEC with five options in the sections chute, fan,
 * fluidTank, belt and boiler, and each option has a bounded range or a boolean default. The
 * Loading and Reloading handlers copy the spec values into the mirrors, and Unloading restores the
 * defaults. A change to the belt-index flag is also passed to MechanicalFluidGunBeltIndex in two
 * phases around the write of the flag.
 */
package org.quatelor.stellarcreateoptimization.config;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.quatelor.stellarcreateoptimization.compat.fluidlogistics.MechanicalFluidGunBeltIndex;

@EventBusSubscriber(modid = "stellarcreateoptimization")
public final class StellarServerConfig {
    private static final int DEFAULT_CHUTE_NEGATIVE_CACHE_TICKS = 5;
    private static final int DEFAULT_FAN_PERIODIC_FALLBACK_INTERVAL_TICKS = 20;
    private static final int DEFAULT_CONTROLLER_CACHE_LIFETIME = 20;
    private static final boolean DEFAULT_FLUID_GUN_BELT_INDEX_ENABLED = true;
    private static final int DEFAULT_BOILER_TICK_RATE = 1;

    public static final ModConfigSpec SPEC;

    private static final ModConfigSpec.IntValue CHUTE_NEGATIVE_CACHE_TICKS;
    private static final ModConfigSpec.IntValue FAN_PERIODIC_FALLBACK_INTERVAL_TICKS;
    private static final ModConfigSpec.IntValue CONTROLLER_CACHE_LIFETIME;
    private static final ModConfigSpec.BooleanValue FLUID_GUN_BELT_INDEX_ENABLED;
    private static final ModConfigSpec.IntValue BOILER_TICK_RATE;
    /**
     * Callers read these volatile mirrors, not the spec values. They hold the defaults until a
     * Loading event copies the real values in, and they return to the defaults after Unloading, so
     * a write on the config thread is seen by readers on any other thread.
     */
    private static volatile int chuteNegativeCacheTicks = DEFAULT_CHUTE_NEGATIVE_CACHE_TICKS;
    private static volatile int fanPeriodicFallbackIntervalTicks = DEFAULT_FAN_PERIODIC_FALLBACK_INTERVAL_TICKS;
    private static volatile int controllerCacheLifetime = DEFAULT_CONTROLLER_CACHE_LIFETIME;
    private static volatile boolean fluidGunBeltIndexEnabled = DEFAULT_FLUID_GUN_BELT_INDEX_ENABLED;
    private static volatile int boilerTickRate = DEFAULT_BOILER_TICK_RATE;

    static {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

        // Each push opens a named section and each pop closes it, so every option lands under its
        // own heading. Every push needs its matching pop before build().
        builder.push("chute");
        CHUTE_NEGATIVE_CACHE_TICKS = builder
            .comment(
                "Ticks before retrying a chute lookup that returned no target chute.",
                "Item capability lookups use Create's invalidation-aware cache without this retry delay."
            )
            .defineInRange("negativeCacheTicks", DEFAULT_CHUTE_NEGATIVE_CACHE_TICKS, 1, 20);
        builder.pop();

        builder.push("fan");
        // Unlike the other integer options, this range starts at 0, and the option's comment text
        // gives 0 the meaning that periodic checks are off.
        FAN_PERIODIC_FALLBACK_INTERVAL_TICKS = builder
            .comment(
                "Ticks between fallback checks for Copycat or external fan processors; smaller values do more work.",
                "Set to 0 to disable periodic checks. Block, chunk and speed changes still invalidate immediately.",
                "With checks disabled, addon changes that emit no update event may remain undetected."
            )
            .defineInRange("periodicFallbackIntervalTicks", DEFAULT_FAN_PERIODIC_FALLBACK_INTERVAL_TICKS, 0, 200);
        builder.pop();

        builder.push("fluidTank");
        CONTROLLER_CACHE_LIFETIME = builder
            .comment(
                "Maximum ticks to reuse a fluid tank controller reference.",
                "Controller changes invalidate the cache immediately. Recommended: 10-40."
            )
            .defineInRange("controllerCacheLifetime", DEFAULT_CONTROLLER_CACHE_LIFETIME, 5, 100);
        builder.pop();

        builder.push("belt");
        FLUID_GUN_BELT_INDEX_ENABLED = builder
            .comment(
                "Replace FluidLogistics' 11x11x11 mechanical fluid gun scan with a per-Level target index.",
                "Has no effect when FluidLogistics is not installed.",
                "Re-enabling this option rebuilds the index from currently loaded chunks before using it."
            )
            .define("fluidGunTargetIndexEnabled", DEFAULT_FLUID_GUN_BELT_INDEX_ENABLED);
        builder.pop();

        builder.push("boiler");
        BOILER_TICK_RATE = builder
            .comment(
                "Ticks between steam engine boiler updates; 1 updates every tick, as Create does.",
                "Higher values do less work but react later to heat and water changes."
            )
            .defineInRange("tickRate", DEFAULT_BOILER_TICK_RATE, 1, 20);
        builder.pop();

        // SPEC is assigned only after all five options are defined, so the handlers below compare
        // events against a complete spec.
        SPEC = builder.build();
    }

    private StellarServerConfig() {
    }

    public static int chuteNegativeCacheTicks() {
        return chuteNegativeCacheTicks;
    }

    public static int fanPeriodicFallbackIntervalTicks() {
        return fanPeriodicFallbackIntervalTicks;
    }

    public static int controllerCacheLifetime() {
        return controllerCacheLifetime;
    }

    public static boolean fluidGunBeltIndexEnabled() {
        return fluidGunBeltIndexEnabled;
    }

    public static int boilerTickRate() {
        return boilerTickRate;
    }

    @SubscribeEvent
    public static void onConfigLoaded(ModConfigEvent.Loading event) {
        // The mod's other configs raise these events on the same bus, so the identity check lets
        // only events for this SPEC reach the mirrors.
        if (event.getConfig().getSpec() == SPEC) refreshValues();
    }

    @SubscribeEvent
    public static void onConfigReloaded(ModConfigEvent.Reloading event) {
        if (event.getConfig().getSpec() == SPEC) refreshValues();
    }

    @SubscribeEvent
    public static void onConfigUnloaded(ModConfigEvent.Unloading event) {
        // After this config unloads, the mirrors fall back to the same defaults they held before
        // the first load.
        if (event.getConfig().getSpec() == SPEC) resetValues();
    }

    private static void refreshValues() {
        // The old flag is captured before any write so that a flip in either direction can be
        // detected after the new value is read.
        boolean previousBeltIndexEnabled = fluidGunBeltIndexEnabled;
        chuteNegativeCacheTicks = CHUTE_NEGATIVE_CACHE_TICKS.get();
        fanPeriodicFallbackIntervalTicks = FAN_PERIODIC_FALLBACK_INTERVAL_TICKS.get();
        controllerCacheLifetime = CONTROLLER_CACHE_LIFETIME.get();
        boilerTickRate = BOILER_TICK_RATE.get();
        boolean nextBeltIndexEnabled = FLUID_GUN_BELT_INDEX_ENABLED.get();
        // The index is prepared only when the flag actually flips. -1L marks "no change", so a
        // reload with the same flag value makes no index calls at all.
        long generation = nextBeltIndexEnabled != previousBeltIndexEnabled
            ? MechanicalFluidGunBeltIndex.prepareConfigChange()
            : -1L;
        // The flag is published between the prepare and notify calls, so the index is prepared
        // before readers see the new value and notified only after they can see it, using the
        // generation that prepare returned.
        fluidGunBeltIndexEnabled = nextBeltIndexEnabled;
        if (generation >= 0L) MechanicalFluidGunBeltIndex.onConfigChanged(nextBeltIndexEnabled, generation);
    }

    private static void resetValues() {
        // The index is told about the unload before the flag is reset to its default of true.
        MechanicalFluidGunBeltIndex.onConfigUnloaded();
        chuteNegativeCacheTicks = DEFAULT_CHUTE_NEGATIVE_CACHE_TICKS;
        fanPeriodicFallbackIntervalTicks = DEFAULT_FAN_PERIODIC_FALLBACK_INTERVAL_TICKS;
        controllerCacheLifetime = DEFAULT_CONTROLLER_CACHE_LIFETIME;
        boilerTickRate = DEFAULT_BOILER_TICK_RATE;
        fluidGunBeltIndexEnabled = DEFAULT_FLUID_GUN_BELT_INDEX_ENABLED;
    }
}
