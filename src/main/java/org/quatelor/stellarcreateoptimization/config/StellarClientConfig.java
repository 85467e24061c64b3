/*
 * Declares the client-side NeoForge configuration for the mod's rendering, particle, audio and
 * block-break optimizations, and turns the stored values into immutable settings records. The
 * static initializer builds SPEC one section at a time. When a load or reload event arrives for
 * that spec, refreshSettings reads every value, applies the distance clamps and the
 * exact-versus-lossy rules, and replaces the volatile snapshot fields one group after another.
 * Callers use only the static getters, which return whichever snapshot is current. Until the first
 * load, the snapshot fields hold defaults chosen to match exact mode.
 */
package org.quatelor.stellarcreateoptimization.config;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.quatelor.stellarcreateoptimization.client.particle.ParticleThrottle;
import org.quatelor.stellarcreateoptimization.client.waterwheel.WaterWheelLodSettings;

@EventBusSubscriber(modid = "stellarcreateoptimization", value = Dist.CLIENT)
public final class StellarClientConfig {
    /**
     * Assigned once, at the end of the static initializer, from every define made before build().
     * Both event handlers compare the incoming config's spec with this exact instance using ==.
     * Only events that carry this object cause a refresh.
     */
    public static final ModConfigSpec SPEC;

    /**
     * Handles into SPEC for the root lossyRendering flag and the renderBudget section. In this
     * class only refreshSettings calls their get(), and only from the load and reload events.
     * There the MiB counts become bytes and the millisecond value becomes nanoseconds.
     */
    private static final ModConfigSpec.BooleanValue LOSSY_RENDERING;
    private static final ModConfigSpec.IntValue RENDER_GPU_MIB;
    private static final ModConfigSpec.IntValue RENDER_CPU_MIB;
    private static final ModConfigSpec.IntValue RENDER_SCRATCH_MIB;
    private static final ModConfigSpec.IntValue RENDER_STATIC_MIB;
    private static final ModConfigSpec.IntValue RENDER_INSTANCE_MIB;
    private static final ModConfigSpec.IntValue RENDER_MESH_MIB;
    private static final ModConfigSpec.DoubleValue RENDER_BUILD_MILLIS;
    /**
     * Holds the root lossyRendering value. It is false until the first load, the Java default for
     * a boolean field, so every gated setting starts in exact mode. Volatile makes a value written
     * during a config event visible to render and tick threads without locking.
     */
    private static volatile boolean lossyRenderingEnabled;
    /**
     * Starts from RenderBudgetSettings.DEFAULT, whose figures equal the spec defaults after
     * conversion: 128 MiB is 134,217,728 bytes and 4 ms is 4,000,000 ns. The budgets therefore
     * already hold before the config file is read.
     */
    private static volatile RenderBudgetSettings renderBudget = RenderBudgetSettings.DEFAULT;

    /**
     * These six handles feed one FanParticleSettings. refreshSettings raises midDistance to at
     * least nearDistance before building the record, because the two ranges are declared
     * independently and a file can store mid below near.
     */
    private static final ModConfigSpec.IntValue FAN_PARTICLES_MAX_PER_TICK;
    private static final ModConfigSpec.IntValue FAN_PARTICLES_NEAR_DISTANCE;
    private static final ModConfigSpec.IntValue FAN_PARTICLES_MID_DISTANCE;
    private static final ModConfigSpec.IntValue FAN_PARTICLES_NEAR_PERCENT;
    private static final ModConfigSpec.IntValue FAN_PARTICLES_MID_PERCENT;
    private static final ModConfigSpec.IntValue FAN_PARTICLES_FAR_PERCENT;

    /**
     * Handles for the remaining sections. Each one is read once per refresh. Depending on the rule
     * in refreshSettings, its value is either copied into a record unchanged or combined with the
     * lossy flag.
     */
    private static final ModConfigSpec.BooleanValue FORCE_COLORWHEEL_FALLBACK;
    private static final ModConfigSpec.BooleanValue BLAZE_BURNER_EXTENDED_VERTEX_CACHE;
    private static final ModConfigSpec.BooleanValue BLAZE_BURNER_CACHE_BLOCK_ABOVE;
    private static final ModConfigSpec.BooleanValue BLAZE_BURNER_PARTICLE_LOD;
    private static final ModConfigSpec.BooleanValue BLAZE_BURNER_RENDER_SHADER_SHADOWS;
    private static final ModConfigSpec.BooleanValue FROGPORT_EXTENDED_VERTEX_WRITER;
    private static final ModConfigSpec.BooleanValue FROGPORT_PERSISTENT_VBO;
    private static final ModConfigSpec.BooleanValue FROGPORT_INSTANCED_DRAW;
    /**
     * The shadow mode is stored under the enum constant's name. Renaming a FrogportShadowMode
     * constant therefore changes which values in an existing file are recognised.
     */
    private static final ModConfigSpec.EnumValue<FrogportShadowMode> FROGPORT_SHADOW_MODE;
    private static final ModConfigSpec.IntValue FROGPORT_SHADOW_SIMPLIFIED_DISTANCE;
    private static final ModConfigSpec.IntValue FROGPORT_VBO_CACHE_MIB;
    private static final ModConfigSpec.BooleanValue WATER_WHEEL_VBO_ENABLED;
    private static final ModConfigSpec.BooleanValue WATER_WHEEL_RENDER_SHADOWS;
    private static final ModConfigSpec.IntValue WATER_WHEEL_MAX_CACHE_MIB;
    private static final ModConfigSpec.BooleanValue WATER_WHEEL_LOD_ENABLED;
    private static final ModConfigSpec.IntValue WATER_WHEEL_LOD_FULL_DETAIL_DISTANCE;
    private static final ModConfigSpec.IntValue WATER_WHEEL_LOD_LOW_DETAIL_DISTANCE;
    private static final ModConfigSpec.DoubleValue WATER_WHEEL_MAX_UPLOAD_MILLIS_PER_FRAME;
    private static final ModConfigSpec.BooleanValue KINETIC_MACHINE_VBO_ENABLED;
    private static final ModConfigSpec.BooleanValue KINETIC_MACHINE_RENDER_SHADOWS;
    private static final ModConfigSpec.BooleanValue COPYCAT_KINETIC_VBO_ENABLED;
    private static final ModConfigSpec.BooleanValue COPYCAT_KINETIC_VBO_DIAGNOSTICS;
    private static final ModConfigSpec.BooleanValue AERONAUTICS_JET_RUDDER_NORMALS;
    private static final ModConfigSpec.BooleanValue AERONAUTICS_RIGID_PART_VBO;
    private static final ModConfigSpec.BooleanValue AERONAUTICS_SUBLEVEL_SECTION_CULLING;
    private static final ModConfigSpec.BooleanValue AERONAUTICS_CONTRAPTION_BULK_WRITER;
    private static final ModConfigSpec.BooleanValue SPOUT_PERSISTENT_VBO_ENABLED;
    private static final ModConfigSpec.BooleanValue SAW_PERSISTENT_VBO_ENABLED;
    private static final ModConfigSpec.BooleanValue SAW_IDLE_CLIENT_FAST_PATHS_ENABLED;

    private static final ModConfigSpec.BooleanValue MECHANICAL_PUMP_VBO_ENABLED;
    private static final ModConfigSpec.BooleanValue MECHANICAL_PUMP_RENDER_SHADOWS;
    private static final ModConfigSpec.BooleanValue MECHANICAL_PUMP_SKIP_IDLE_CLIENT_FLUID_TICK;
    private static final ModConfigSpec.BooleanValue MILLSTONE_MAIN_LOD_ENABLED;
    private static final ModConfigSpec.IntValue MILLSTONE_LOD_MID_DISTANCE;
    private static final ModConfigSpec.IntValue MILLSTONE_LOD_FAR_DISTANCE;
    private static final ModConfigSpec.IntValue MILLSTONE_LOD_MID_PERCENT;
    private static final ModConfigSpec.IntValue MILLSTONE_LOD_FAR_PERCENT;
    private static final ModConfigSpec.BooleanValue SHAFT_PERSISTENT_VBO_ENABLED;
    private static final ModConfigSpec.BooleanValue SHAFT_INSTANCED_DRAW_ENABLED;
    private static final ModConfigSpec.BooleanValue SHAFT_EXPERIMENTAL_INSTANCE_LIGHT;
    private static final ModConfigSpec.BooleanValue SHAFT_RENDER_SHADER_SHADOWS;
    private static final ModConfigSpec.IntValue SHAFT_AUDIO_INTERVAL_TICKS;
    private static final ModConfigSpec.IntValue CRUSHING_WHEEL_PARTICLES_MAX_PER_TICK;
    private static final ModConfigSpec.IntValue CRUSHING_WHEEL_PARTICLES_NEAR_DISTANCE;
    private static final ModConfigSpec.IntValue CRUSHING_WHEEL_PARTICLES_MID_DISTANCE;
    private static final ModConfigSpec.IntValue CRUSHING_WHEEL_PARTICLES_NEAR_PERCENT;
    private static final ModConfigSpec.IntValue CRUSHING_WHEEL_PARTICLES_MID_PERCENT;
    private static final ModConfigSpec.IntValue CRUSHING_WHEEL_PARTICLES_FAR_PERCENT;
    private static final ModConfigSpec.IntValue CHUTE_PARTICLES_MAX_PER_TICK;
    private static final ModConfigSpec.BooleanValue DEPOT_ITEM_INSTANCING;
    /**
     * Starts true, equal to the spec default. refreshSettings copies the stored value without
     * consulting the lossy flag.
     */
    private static volatile boolean depotItemInstancingEnabled = true;

    private static final ModConfigSpec.IntValue LINKED_OUTLINES_REBUILD_INTERVAL;
    private static final ModConfigSpec.IntValue LINKED_OUTLINES_PREWARM_PER_FRAME;
    private static final ModConfigSpec.IntValue LINKED_OUTLINES_MAX_CACHED_BOXES;
    private static final ModConfigSpec.BooleanValue FACTORY_PANEL_FILTER_RENDER_SHADOWS;
    private static final ModConfigSpec.BooleanValue FACTORY_PANEL_FILTER_MAIN_LOD_ENABLED;
    private static final ModConfigSpec.IntValue FACTORY_PANEL_FILTER_MID_DISTANCE;
    private static final ModConfigSpec.IntValue FACTORY_PANEL_FILTER_FAR_DISTANCE;
    private static final ModConfigSpec.IntValue FACTORY_PANEL_FILTER_MID_PERCENT;
    private static final ModConfigSpec.IntValue FACTORY_PANEL_FILTER_FAR_PERCENT;
    private static final ModConfigSpec.BooleanValue BELT_ITEM_RENDER_ENABLED;
    private static final ModConfigSpec.IntValue BELT_ITEM_RENDER_MID_DISTANCE;
    private static final ModConfigSpec.IntValue BELT_ITEM_RENDER_FAR_LOD_DISTANCE;
    private static final ModConfigSpec.IntValue BELT_ITEM_RENDER_FAR_DISTANCE;
    private static final ModConfigSpec.BooleanValue BELT_ITEM_FAR_STATIC_MODEL_ENABLED;
    private static final ModConfigSpec.IntValue BELT_ITEM_FAR_STATIC_MODEL_DISTANCE;
    private static final ModConfigSpec.IntValue BELT_ITEM_RENDER_MID_PERCENT;
    private static final ModConfigSpec.IntValue BELT_ITEM_RENDER_FAR_PERCENT;
    private static final ModConfigSpec.IntValue BELT_ITEM_FAKE_SHADOW_DISTANCE;
    private static final ModConfigSpec.BooleanValue BELT_ITEM_SKIP_FAKE_SHADOWS_WITH_SHADERS;
    private static final ModConfigSpec.IntValue BELT_ITEM_STACK_COPIES_DISTANCE;
    private static final ModConfigSpec.IntValue BELT_ITEM_SHADER_SHADOW_DISTANCE;
    private static final ModConfigSpec.BooleanValue BELT_BODY_SHADER_SHADOW_CULLING_ENABLED;
    private static final ModConfigSpec.IntValue BELT_BODY_SHADER_SHADOW_DISTANCE;
    private static final ModConfigSpec.BooleanValue BELT_BODY_MAIN_VBO_ENABLED;
    private static final ModConfigSpec.IntValue BELT_BODY_MAIN_VBO_MAX_CACHE_MIB;
    private static final ModConfigSpec.DoubleValue BELT_BODY_MAIN_VBO_MAX_UPLOAD_MILLIS_PER_FRAME;
    private static final ModConfigSpec.IntValue KINETIC_AUDIO_MAX_DISTANCE;
    private static final ModConfigSpec.IntValue KINETIC_AUDIO_FAR_INTERVAL;
    private static final ModConfigSpec.IntValue STEAM_JET_MAX_PER_TICK;
    private static final ModConfigSpec.IntValue STEAM_JET_NEAR_DISTANCE;
    private static final ModConfigSpec.IntValue STEAM_JET_MID_DISTANCE;
    private static final ModConfigSpec.IntValue STEAM_JET_NEAR_PERCENT;
    private static final ModConfigSpec.IntValue STEAM_JET_MID_PERCENT;
    private static final ModConfigSpec.IntValue STEAM_JET_FAR_PERCENT;
    private static final ModConfigSpec.IntValue STEAM_JET_SOUND_DISTANCE;
    private static final ModConfigSpec.BooleanValue CHAIN_CONVEYOR_RENDER_ENABLED;
    private static final ModConfigSpec.BooleanValue CHAIN_CONVEYOR_PERSISTENT_WHEEL_VBO;
    private static final ModConfigSpec.BooleanValue CHAIN_CONVEYOR_DIRECT_VERTEX_WRITER;
    private static final ModConfigSpec.BooleanValue CHAIN_CONVEYOR_FAR_SINGLE_PLANE;
    private static final ModConfigSpec.BooleanValue CHAIN_CONVEYOR_BEHIND_CAMERA_CULLING;
    private static final ModConfigSpec.IntValue CHAIN_CONVEYOR_MAX_RENDER_DISTANCE;
    private static final ModConfigSpec.IntValue CHAIN_CONVEYOR_SHADOW_RENDER_DISTANCE;
    private static final ModConfigSpec.BooleanValue DISPLAY_BOARD_ENABLED;
    private static final ModConfigSpec.BooleanValue DISPLAY_BOARD_RENDER_SHADER_SHADOWS;
    private static final ModConfigSpec.BooleanValue DISPLAY_BOARD_STABLE_TEXT_CACHE;
    private static final ModConfigSpec.BooleanValue DISPLAY_BOARD_EXTENDED_VERTEX_WRITER;
    private static final ModConfigSpec.BooleanValue DISPLAY_BOARD_COMPLETE_PANEL_OCCLUSION;
    private static final ModConfigSpec.BooleanValue DISPLAY_BOARD_PERSISTENT_COG_VBO;
    private static final ModConfigSpec.BooleanValue DISPLAY_BOARD_INSTANCED_COG_DRAW;
    private static final ModConfigSpec.IntValue DISPLAY_BOARD_COG_VBO_CACHE_MIB;
    private static final ModConfigSpec.IntValue DISPLAY_BOARD_MAX_RENDER_DISTANCE;
    private static final ModConfigSpec.BooleanValue BLOCK_BREAK_SOUND_ENABLED;
    private static final ModConfigSpec.IntValue BLOCK_BREAK_SOUND_MAX_PER_TICK;
    private static final ModConfigSpec.BooleanValue BLOCK_BREAK_EFFECTS_ENABLED;
    private static final ModConfigSpec.IntValue BLOCK_BREAK_EFFECTS_MAX_BURSTS_PER_TICK;
    private static final ModConfigSpec.IntValue BLOCK_BREAK_EFFECTS_MAX_PARTICLES_PER_TICK;
    private static final ModConfigSpec.IntValue BLOCK_BREAK_EFFECTS_MAX_LIVE_PARTICLES;
    private static final ModConfigSpec.IntValue BLOCK_BREAK_EFFECTS_RETAIN_PERCENT;
    private static final ModConfigSpec.BooleanValue BLOCK_BREAK_EFFECTS_SKIP_COLLISION;
    private static final ModConfigSpec.BooleanValue BREAKING_TEXTURE_CACHE_ENABLED;
    private static final ModConfigSpec.BooleanValue DRILL_PERSISTENT_VBO_ENABLED;
    private static final ModConfigSpec.BooleanValue DRILL_RENDER_SHADER_SHADOWS;

    /**
     * Snapshot fields. Each refresh assigns a new record and never mutates an existing one. A
     * caller that keeps one returned record sees one consistent set of values for that group. Two
     * separate getter calls can fall on either side of a reload, and while a reload runs some
     * groups may already be new while others are still old.
     */
    private static volatile FanParticleSettings fanParticles = FanParticleSettings.DEFAULT;
    private static volatile ShaderFlywheelSettings shaderFlywheel = ShaderFlywheelSettings.DEFAULT;
    private static volatile BlazeBurnerSettings blazeBurner = BlazeBurnerSettings.DEFAULT;
    private static volatile FrogportSettings frogport = FrogportSettings.DEFAULT;
    private static volatile WaterWheelVboSettings waterWheelVbo = WaterWheelVboSettings.DEFAULT;
    private static volatile KineticMachineVboSettings kineticMachineVbo = KineticMachineVboSettings.DEFAULT;
    /**
     * WaterWheelLodSettings.DEFAULT holds the stored defaults with LOD on; before the first load the
     * proxy stays off, as exact mode requires.
     */
    private static volatile WaterWheelLodSettings waterWheelLod = new WaterWheelLodSettings(false, 16, 40);
    /**
     * CopycatKineticVboSettings has no DEFAULT constant, so the starting value is written inline:
     * enabled true and diagnostics false, the same as the spec defaults. Neither component depends
     * on lossy mode.
     */
    private static volatile CopycatKineticVboSettings copycatKineticVbo =
            new CopycatKineticVboSettings(true, false);
    /**
     * The components are, in order, jetRudderNormals, rigidPartVbo, sublevelSectionCulling and
     * contraptionBulkWriter, so the culling flag alone starts false. These match the spec
     * defaults, and refreshSettings copies all four unchanged in either mode.
     */
    private static volatile AeronauticsSettings aeronautics =
            new AeronauticsSettings(true, true, false, true);
    /**
     * These three booleans start at their spec defaults of true and are later copied straight from
     * the config. They are not gated by lossy mode.
     */
    private static volatile boolean spoutPersistentVboEnabled = true;
    private static volatile boolean sawPersistentVboEnabled = true;
    private static volatile boolean sawIdleClientFastPathsEnabled = true;
    private static volatile MechanicalPumpSettings mechanicalPump = MechanicalPumpSettings.DEFAULT;
    private static volatile MillstoneSettings millstone = MillstoneSettings.DEFAULT;
    private static volatile ShaftSettings shaft = ShaftSettings.DEFAULT;
    /**
     * Kept outside ShaftSettings and exposed through its own getter. It starts false, like its
     * spec default, and refresh copies it unchanged.
     */
    private static volatile boolean shaftExperimentalInstanceLight = false;
    private static volatile CrushingWheelParticleSettings crushingWheelParticles =
            CrushingWheelParticleSettings.DEFAULT;
    private static volatile ChuteParticleSettings chuteParticles = ChuteParticleSettings.DEFAULT;
    private static volatile LinkedOutlineSettings linkedOutlines = LinkedOutlineSettings.DEFAULT;
    private static volatile FactoryPanelFilterItemSettings factoryPanelFilterItems =
            FactoryPanelFilterItemSettings.DEFAULT;
    private static volatile BeltItemRenderSettings beltItemRender = BeltItemRenderSettings.DEFAULT;
    private static volatile BeltBodyVboSettings beltBodyVbo = BeltBodyVboSettings.DEFAULT;
    private static volatile KineticAudioSettings kineticAudio = KineticAudioSettings.DEFAULT;
    private static volatile SteamJetSettings steamJetParticles = SteamJetSettings.DEFAULT;
    private static volatile ChainConveyorRenderSettings chainConveyorRender =
            ChainConveyorRenderSettings.DEFAULT;
    private static volatile DisplayBoardSettings displayBoard = DisplayBoardSettings.DEFAULT;
    private static volatile BlockBreakSoundSettings blockBreakSound = BlockBreakSoundSettings.DEFAULT;
    private static volatile BlockBreakEffectSettings blockBreakEffects = BlockBreakEffectSettings.DEFAULT;
    /**
     * Starts false, the Java default, which equals the spec default for geometryCacheEnabled.
     */
    private static volatile boolean breakingTextureCacheEnabled;
    private static volatile DrillSettings drill = DrillSettings.DEFAULT;

    static {
        // Every define between a push and its matching pop is written inside that named section of
        // the file. Keys such as enabled, maxPerTick, renderShaderShadows and persistentVboEnabled
        // repeat across sections and stay distinct only through their section path. An unbalanced
        // push or pop would move every later key into the wrong section.
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

        // Defined before any push, so lossyRendering sits at the root of the file rather than
        // inside a section. Each comment string becomes one line of the file comment above the
        // key.
        LOSSY_RENDERING = builder.comment(
                        "Allow explicit visual reductions such as distance sampling, simplified models, omitted stack copies, and omitted shader shadows.",
                        "Disabled by default: effective render settings preserve complete geometry and shadows without overwriting stored per-feature values.",
                        "Conservative frustum culling, light caches, persistent meshes, and other exact optimizations remain enabled.")
                .define("lossyRendering", false);

        // The file stores the section and key names, not the Java field names. Changing a string
        // such as "fanParticles" or "maxPerTick" makes an existing file's value go unread, and the
        // default applies instead.
        builder.push("fanParticles");
        FAN_PARTICLES_MAX_PER_TICK = builder
                .comment("Maximum Encased Fan particles spawned per client tick. Set to 0 to disable them.")
                .defineInRange("maxPerTick", 96, 0, 4096);
        FAN_PARTICLES_NEAR_DISTANCE = builder
                .comment("Distance in blocks up to which nearPercent is used for Encased Fan particles.")
                .defineInRange("nearDistance", 16, 1, 512);
        FAN_PARTICLES_MID_DISTANCE = builder
                .comment("Distance in blocks up to which midPercent is used; farther particles use farPercent.")
                .defineInRange("midDistance", 32, 1, 1024);
        FAN_PARTICLES_NEAR_PERCENT = builder
                .comment("Percentage of Encased Fan particles retained within nearDistance.")
                .defineInRange("nearPercent", 80, 0, 100);
        FAN_PARTICLES_MID_PERCENT = builder
                .comment("Percentage of Encased Fan particles retained between the near and mid distances.")
                .defineInRange("midPercent", 50, 0, 100);
        FAN_PARTICLES_FAR_PERCENT = builder
                .comment("Percentage of Encased Fan particles retained beyond midDistance.")
                .defineInRange("farPercent", 25, 0, 100);
        builder.pop();

        // This section's single flag is copied into ShaderFlywheelSettings as it is, in both exact
        // and lossy mode.
        builder.push("shaderFlywheel");
        FORCE_COLORWHEEL_FALLBACK = builder.comment(
                        "Opt in to forcing Colorwheel's shaderpack compatibility check to accept fallback rendering.",
                        "This can affect either Colorwheel backend; hardware capability checks remain unchanged.",
                        "Experimental: fallback may cause shaderpack-specific rendering issues and is not guaranteed visually lossless.",
                        "Default false follows Colorwheel's own compatibility and fallback settings. Existing explicit values are preserved.")
                .define("forceColorwheelFallback", false);
        builder.pop();

        builder.push("blazeBurner");
        BLAZE_BURNER_EXTENDED_VERTEX_CACHE = builder.comment(
                        "Bulk-write static Blaze Burner templates in Iris' exact extended entity format.",
                        "Unsupported formats, transforms, consumers, and scrolling flame UVs use Create's original renderer.")
                .define("extendedVertexCache", true);
        BLAZE_BURNER_CACHE_BLOCK_ABOVE = builder
                .comment("Cache whether a basin or fluid tank is above a Blaze Burner and invalidate it on block changes.")
                .define("cacheBlockAbove", true);
        // refreshSettings combines this value as lossy && stored. The LOD therefore applies only
        // when lossyRendering is true and this key is true; exact mode yields false whatever is
        // stored.
        BLAZE_BURNER_PARTICLE_LOD = builder
                .comment("Keep ambient particles within 16 blocks, emit one quarter from 16 to 32 blocks, and omit them farther away.")
                .define("particleLod", true);
        // The stored default is false, but the effective value is !lossy || stored. With lossy
        // false it is true. With lossy true and this key untouched it is false, so the shadow is
        // omitted only after opting in to lossy mode.
        BLAZE_BURNER_RENDER_SHADER_SHADOWS = builder.comment(
                        "Render Blaze Burners in Iris shader shadow passes.",
                        "This stored preference can omit shadows only while lossyRendering is true; exact mode forces the effective value on.")
                .define("renderShaderShadows", false);
        builder.pop();

        builder.push("frogport");
        FROGPORT_EXTENDED_VERTEX_WRITER = builder.comment(
                        "Bulk-write stock Frogport body, head, and tongue models in Iris' exact extended terrain format.",
                        "Unsupported formats, overlays, and transforms use Create's original renderer.")
                .define("extendedVertexWriter", true);
        FROGPORT_PERSISTENT_VBO = builder.comment(
                        "Upload stock Frogport body and head meshes once and retain rigid per-instance transforms.",
                        "Requires Sodium, Iris, an active shaderpack, and Flywheel's backend to be off.")
                .define("persistentVbo", true);
        FROGPORT_INSTANCED_DRAW = builder.comment(
                        "Draw compatible Frogport VBO buckets with the Iris rigid-instance shader variant.",
                        "Unsupported shader stages or hardware fall back to exact persistent VBO draws.")
                .define("instancedDraw", true);
        // defineEnum stores the default FULL. refreshSettings substitutes FULL whenever lossy is
        // false, so the stored choice matters only in lossy mode.
        FROGPORT_SHADOW_MODE = builder.comment(
                        "FULL keeps all Frogport shadow geometry.",
                        "FAR_SIMPLIFIED keeps only the stock body beyond shadowSimplifiedDistance.",
                        "DISABLED omits the dynamic block-entity shadow; the chunk-baked base still casts a shadow.",
                        "Exact mode forces the effective value to FULL without changing this stored preference.")
                .defineEnum("shadowMode", FrogportShadowMode.FULL);
        // Passed through unchanged in both modes. Only the mode itself is replaced with FULL in
        // exact mode.
        FROGPORT_SHADOW_SIMPLIFIED_DISTANCE = builder
                .comment("Distance where FAR_SIMPLIFIED switches to the body-only Frogport shadow.")
                .defineInRange("shadowSimplifiedDistance", 32, 0, 256);
        // Kept in MiB in the record. FrogportSettings.vboCacheBytes converts it, so the default 16
        // becomes 16,777,216 bytes and the upper bound 128 becomes 134,217,728.
        FROGPORT_VBO_CACHE_MIB = builder
                .comment("Maximum GPU memory retained by Frogport body and head VBO light variants.")
                .defineInRange("vboCacheMiB", 16, 4, 128);
        builder.pop();

        builder.push("waterWheelVbo");
        WATER_WHEEL_VBO_ENABLED = builder.comment(
                        "Cache static shader-compatible water wheel geometry in persistent GPU vertex buffers.",
                        "Wheel rotation remains exact and is applied per rendered instance.",
                        "Requires Sodium, Iris, an active shaderpack, and Flywheel's backend to be off; CreateBetterFPS is optional.")
                .define("enabled", true);
        WATER_WHEEL_RENDER_SHADOWS = builder.comment(
                        "Render water wheels in shader shadow passes.",
                        "This stored preference can omit shadows only while lossyRendering is true; exact mode forces the effective value on.")
                .define("renderShadows", false);
        // WaterWheelVboSettings.maxCacheBytes converts this value. The default 96 becomes
        // 100,663,296 bytes and the ceiling 512 becomes 536,870,912.
        WATER_WHEEL_MAX_CACHE_MIB = builder
                .comment("Maximum GPU memory shared by persistent water wheel and kinetic machine vertex buffers.")
                .defineInRange("maxCacheMiB", 96, 16, 512);
        // Stored in milliseconds as a double. maxUploadNanosPerFrame converts 4.0 to 4,000,000 ns
        // and the minimum 0.25 to 250,000 ns.
        WATER_WHEEL_MAX_UPLOAD_MILLIS_PER_FRAME = builder.comment(
                        "Shared soft time budget for building and uploading new water wheel and kinetic machine VBOs per rendered frame.",
                        "Additional uploads are deferred after the measured work reaches this budget.")
                .defineInRange("maxUploadMillisPerFrame", 4.0D, 0.25D, 16.0D);
        builder.pop();

        builder.push("waterWheelLod");
        WATER_WHEEL_LOD_ENABLED = builder.comment(
                        "Render distant water wheels with simplified proxy models while a shaderpack is active and Flywheel's backend is off.",
                        "Shadow passes always use the low-detail proxy. Requires lossyRendering; exact mode keeps the full model.")
                .define("enabled", true);
        // Both distances share bounds taken from WaterWheelLodSettings constants and, unlike the
        // other distance pairs in this class, refreshSettings does not clamp them. They go
        // straight into the WaterWheelLodSettings constructor.
        WATER_WHEEL_LOD_FULL_DETAIL_DISTANCE = builder
                .comment("Distance in blocks up to which water wheels keep their full model.")
                .defineInRange("fullDetailDistance", 16, WaterWheelLodSettings.MIN_DISTANCE, WaterWheelLodSettings.MAX_DISTANCE);
        WATER_WHEEL_LOD_LOW_DETAIL_DISTANCE = builder
                .comment("Distance in blocks beyond which water wheels use the low-detail proxy.")
                .defineInRange("lowDetailDistance", 40, WaterWheelLodSettings.MIN_DISTANCE, WaterWheelLodSettings.MAX_DISTANCE);
        builder.pop();

        builder.push("kineticMachineVbo");
        KINETIC_MACHINE_VBO_ENABLED = builder.comment(
                        "Enable persistent VBO rendering for mixers, mechanical presses, mechanical crafters, millstones, Mechanical Arms, stock deployers, and stock small/large cogwheels.",
                        "Compatible cogwheels share rigid-instance draws in both main and shadow passes, including the large cog's independently rotated shaft.",
                        "Stock deployer shafts, poles, and all three hand poses share static geometry; extension animation and held items remain unchanged. Contraption deployers use Create's original path.",
                        "Animation remains exact through per-instance matrices; dynamic crafter items and scrolling UVs stay on Create's original path.")
                .define("enabled", true);
        // The effective value is !lossy || stored. The stored default false therefore becomes true
        // in exact mode and false in lossy mode until the key is changed.
        KINETIC_MACHINE_RENDER_SHADOWS = builder.comment(
                        "Render mixers, mechanical presses, mechanical crafters, and millstone inner cogs in shader shadow passes.",
                        "This stored preference can omit shadows only while lossyRendering is true; exact mode forces the effective value on.",
                        "Mechanical Arm cogs, rigid parts, stock deployers, and stock small/large cogwheels always retain their shader shadows.",
                        "The renamed key intentionally applies this safer default to configurations created by older releases.")
                .define("renderShaderShadows", false);
        builder.pop();

        builder.push("copycatKineticVbo");
        COPYCAT_KINETIC_VBO_ENABLED = builder.comment(
                "Instance repeated Copycats shafts and small/large cogwheel parts using their actual model templates.",
                "Solid and alpha-cutout materials preserve template colors. Instanced draws require Sodium, Iris, compatible shaders and Flywheel's backend to be off.",
                "Also reuses compatible Copycats model lookup keys, independently of shaders.",
                "Shadows, tinted effects, translucent materials and unsupported shader inputs retain Copycats' renderer.",
                "Shares the waterWheelVbo mesh memory and build-time limits. Disable for an isolated A/B comparison."
        ).define("enabled", true);
        // Copied unchanged into CopycatKineticVboSettings. It starts false before the first load
        // as well.
        COPYCAT_KINETIC_VBO_DIAGNOSTICS = builder.comment(
                "Log bounded Copycats eligibility, reuse, build, submission and replay totals every five seconds."
        ).define("diagnostics", false);
        builder.pop();

        builder.push("aeronautics");
        AERONAUTICS_JET_RUDDER_NORMALS = builder
                .comment("Transform each Synaxis Jet Rudder exhaust quad normal once, preserving all four vertices and their attributes.")
                .define("jetRudderNormals", true);
        AERONAUTICS_RIGID_PART_VBO = builder.comment(
                "Reuse the bounded template/instance cache for verified Girder Strut, Docking Connector, Steering Wheel, Gyroscope and Jet Rudder rigid parts.",
                "Requires compatible Iris/Sodium shader fallback. Original animation, baked vertex light, material colors and shadows are retained.",
                "Unsupported attributes, tint, poses, shader inputs and optional-mod APIs use the original renderer. Shares existing mesh and build-time limits."
        ).define("rigidPartVbo", true);
        // This key is copied unchanged in exact mode too. The lossy flag plays no part in any of
        // the four aeronautics values.
        AERONAUTICS_SUBLEVEL_SECTION_CULLING = builder.comment(
                "Skip Sable block-entity section batches only when conservative transformed render bounds are outside the main frustum.",
                "Offscreen renderers, unknown bounds and shadow passes keep the original candidate list.",
                "Experimental and disabled by default; existing explicit true values are preserved for A/B testing."
        ).define("sublevelSectionCulling", false);
        AERONAUTICS_CONTRAPTION_BULK_WRITER = builder.comment(
                "Write verified Create contraption terrain meshes in bulk with compatible Iris/Sodium buffers.",
                "Preserves per-vertex world-light sampling, template colors, material metadata and shadows. Unsupported states use the original renderer."
        ).define("contraptionBulkWriter", true);
        builder.pop();

        builder.push("spout");
        // Copied directly into the spoutPersistentVboEnabled boolean rather than into a record,
        // because the section has only this one key.
        SPOUT_PERSISTENT_VBO_ENABLED = builder.comment(
                        "Share persistent nozzle geometry and rigid-instance draws for stock spouts in main and shadow passes.",
                        "Create's squeeze animation, fluid rendering, and complete nozzle shadows are retained.",
                        "Requires Sodium, Iris, an active compatible shaderpack, and Flywheel's backend to be off.")
                .define("persistentVboEnabled", true);
        builder.pop();

        builder.push("saw");
        // The order of defines sets the order of keys in the file, which is why this key comes
        // before persistentVboEnabled even though the fields are declared the other way round.
        SAW_IDLE_CLIENT_FAST_PATHS_ENABLED = builder.comment(
                        "Skip stock saw client idle processing work and empty filter render traversal.",
                        "Read the slot count once per render inventory scan; all item stacks are checked live.",
                        "Keeps parent ticks, active processing, nonempty filters, virtual worlds and server logic unchanged.",
                        "Disable if an addon changes the stock saw's idle processing, inventory emptiness or filter rendering methods.")
                .define("idleClientFastPathsEnabled", true);
        SAW_PERSISTENT_VBO_ENABLED = builder.comment(
                        "Share persistent blade and shaft geometry for stock world saws in the main pass.",
                        "Preserves Create's models, animation, processing items and filter rendering. Shadows use Create's original path.",
                        "Requires Sodium, Iris and compatible active shaders. Blades also support an active Flywheel/Colorwheel backend.",
                        "Shafts use this path only with Flywheel's backend off; active Flywheel visuals retain shaft ownership.",
                        "Shares the waterWheelVbo mesh memory and build-time limits. Disable for an isolated A/B comparison.")
                .define("persistentVboEnabled", true);
        builder.pop();

        builder.push("mechanicalPump");
        MECHANICAL_PUMP_VBO_ENABLED = builder.comment(
                        "Cache the stock Mechanical Pump cog in the shared persistent Iris VBO path.",
                        "Cog rotation remains exact and compatible pumps share rigid-instance draw calls.",
                        "Requires Sodium, Iris, an active shaderpack, and Flywheel's backend to be off.")
                .define("persistentVboEnabled", true);
        // The effective value is !lossy || stored, so exact mode keeps the cog shadow regardless
        // of the false stored default.
        MECHANICAL_PUMP_RENDER_SHADOWS = builder.comment(
                        "Render the moving Mechanical Pump cog in Iris shader shadow passes.",
                        "The chunk-baked pump body still casts its normal shadow when this is disabled.",
                        "This stored preference can omit the cog shadow only while lossyRendering is true.")
                .define("renderShaderShadows", false);
        // Copied unchanged into MechanicalPumpSettings. It is not a rendering reduction, so lossy
        // mode does not gate it.
        MECHANICAL_PUMP_SKIP_IDLE_CLIENT_FLUID_TICK = builder.comment(
                        "Skip the stock pump fluid behaviour on the logical client while synchronized flow state is idle.",
                        "Active-flow state is refreshed when block-entity data is read, never by scanning connections every tick.")
                .define("skipIdleClientFluidTick", true);
        builder.pop();

        builder.push("drill");
        DRILL_PERSISTENT_VBO_ENABLED = builder.comment(
                        "Instance the stock mechanical drill head instead of rewriting its vertices every frame.",
                        "Rotation stays Create's exact kinetic angle. Contraption-mounted drills are unchanged.",
                        "Requires Sodium, Iris, an active shaderpack, and Flywheel's backend to be off.")
                .define("persistentVboEnabled", true);
        // Unlike most shadow toggles here, the stored default is true. With lossy rendering on and
        // this key untouched, the effective !lossy || stored value therefore stays true.
        DRILL_RENDER_SHADER_SHADOWS = builder.comment(
                        "Draw the rotating drill head into Iris shader shadow passes.",
                        "Exact mode forces the effective value on; the chunk-baked body casts its own shadow.")
                .define("renderShaderShadows", true);
        builder.pop();

        builder.push("blockBreakSound");
        // The block-break sound and effect settings are copied unchanged in both modes. Each is
        // governed only by its own enabled flag, which defaults to false.
        BLOCK_BREAK_SOUND_ENABLED = builder
                .comment("Optionally limit sounds from block-destroy events only. This may omit repeated break sounds.")
                .define("enabled", false);
        BLOCK_BREAK_SOUND_MAX_PER_TICK = builder
                .comment("Maximum block-destroy event sounds played per client tick when enabled. Set to 0 to mute them.")
                .defineInRange("maxPerTick", 32, 0, 256);
        builder.pop();

        builder.push("blockBreakEffects");
        BLOCK_BREAK_EFFECTS_ENABLED = builder.comment(
                        "Limit vanilla block-destroy dust during mass breaking; custom block effects keep their original path.",
                        "Off by default. Enabling this can reduce dust above the configured budgets.")
                .define("enabled", false);
        BLOCK_BREAK_EFFECTS_MAX_BURSTS_PER_TICK = builder.comment(
                        "Maximum vanilla block-destroy dust bursts per client tick when enabled.",
                        "Set to 0 to omit vanilla destroy dust; sounds and custom block effects are unaffected.")
                .defineInRange("maxBurstsPerTick", 4, 0, 256);
        BLOCK_BREAK_EFFECTS_MAX_PARTICLES_PER_TICK = builder.comment(
                        "Maximum vanilla destroy dust particles admitted per client tick when enabled.",
                        "Counts actual particles, including shapes that generate more than a full cube's 64 particles.")
                .defineInRange("maxParticlesPerTick", 256, 0, 4096);
        // The range allows 0, and the stored value is copied into BlockBreakEffectSettings without
        // further clamping, as maxBurstsPerTick and maxParticlesPerTick are.
        BLOCK_BREAK_EFFECTS_MAX_LIVE_PARTICLES = builder.comment(
                        "Maximum tracked vanilla destroy dust particles alive at once when enabled.",
                        "Death, queue eviction, resource reload and world changes release this budget.")
                .defineInRange("maxLiveParticles", 2048, 0, 16384);
        // Copied as an integer percentage from 0 to 100, with no rescaling here.
        BLOCK_BREAK_EFFECTS_RETAIN_PERCENT = builder.comment(
                        "Percentage of vanilla destroy dust bursts retained when enabled.",
                        "Selection is stable for one second; 100 keeps all bursts that fit the budgets.")
                .defineInRange("retainPercent", 100, 0, 100);
        BLOCK_BREAK_EFFECTS_SKIP_COLLISION = builder.comment(
                        "Optionally skip collision queries for tracked vanilla destroy dust when enabled.",
                        "Off by default to preserve particle movement. Enabling this lets dust pass through blocks.")
                .define("skipCollision", false);
        builder.pop();

        builder.push("breakingTexture");
        // The key is geometryCacheEnabled inside the breakingTexture section. refreshSettings
        // stores it in the standalone breakingTextureCacheEnabled boolean.
        BREAKING_TEXTURE_CACHE_ENABLED = builder.comment(
                        "Reuse decoded static quad vertices when rendering block-breaking cracks.",
                        "Current face culling, tint, lighting, ModelData and destroy-stage UVs remain on the original renderer.",
                        "Only plain static models and the standard decal consumer are supported; at most 512 quads are cached.",
                        "Off by default until performance is measured in your modpack; unsupported models use the original path.")
                .define("geometryCacheEnabled", false);
        builder.pop();

        builder.push("millstone");
        // The effective value is lossy && stored, so the default true takes effect only when
        // lossyRendering is enabled.
        MILLSTONE_MAIN_LOD_ENABLED = builder.comment(
                        "Use stable distance LOD for the millstone inner cog when shaders disable Flywheel.",
                        "Nearby millstones remain complete; omitted distant cogs retain the chunk-baked outer shell.",
                        "Requires lossyRendering; exact mode keeps every inner cog.")
                .define("mainLodEnabled", true);
        MILLSTONE_LOD_MID_DISTANCE = builder
                .comment("Distance in blocks where stable medium-density millstone cog sampling starts.")
                .defineInRange("midDistance", 32, 1, 512);
        // refreshSettings raises this to at least midDistance. A stored mid of 80 with far 64
        // therefore yields farDistance 80, and the sparse tier starts where the medium tier does.
        MILLSTONE_LOD_FAR_DISTANCE = builder
                .comment("Distance in blocks where stable sparse millstone cog sampling starts.")
                .defineInRange("farDistance", 64, 1, 1024);
        MILLSTONE_LOD_MID_PERCENT = builder
                .comment("Stable percentage of inner cogs retained from the mid-distance boundary.")
                .defineInRange("midPercent", 50, 0, 100);
        MILLSTONE_LOD_FAR_PERCENT = builder
                .comment("Stable percentage of inner cogs retained from the far-distance boundary.")
                .defineInRange("farPercent", 25, 0, 100);
        builder.pop();

        builder.push("shaft");
        SHAFT_PERSISTENT_VBO_ENABLED = builder.comment(
                        "Cache static shaft geometry in the shared persistent Iris VBO path.",
                        "Rotation remains exact through a per-instance matrix; dynamic colors and unsupported formats use Create's original renderer.",
                        "Requires Sodium, Iris, an active shaderpack, and Flywheel's backend to be off.")
                .define("persistentVboEnabled", true);
        SHAFT_INSTANCED_DRAW_ENABLED = builder.comment(
                        "Draw compatible shaft VBO buckets with an internal Iris shader variant and instance matrices.",
                        "Unsupported shader stages, transforms, hardware, or compilation failures fall back to the existing exact per-shaft VBO path.")
                .define("instancedDrawEnabled", true);
        SHAFT_EXPERIMENTAL_INSTANCE_LIGHT = builder.comment(
                        "Experiment with per-instance shaft light instead of baking each light variant into static geometry.",
                        "Disabled by default; unsupported inputs and shader stages must keep the exact existing path.")
                .define("experimentalInstanceLight", false);
        // The stored key is renderInstanceShadows, while the Java field and the record component
        // use renderShaderShadows. Renaming the Java side alone does not affect existing files.
        // The effective value is !lossy || stored.
        SHAFT_RENDER_SHADER_SHADOWS = builder.comment(
                        "Render shaft, encased shaft, and encased chain-drive shaft meshes in Iris shader shadow passes.",
                        "The renamed key applies its stored default to older configurations.",
                        "A false value can omit shaft shadows only while lossyRendering is true.")
                .define("renderInstanceShadows", true);
        // Copied into ShaftSettings.audioIntervalTicks. The range of 1 to 5 ticks lets the spec
        // reject 0 and anything above 5.
        SHAFT_AUDIO_INTERVAL_TICKS = builder.comment(
                        "Client tick interval for shaft ambient-sound contributions.",
                        "Create accumulates ambient sources over five ticks, so the default keeps every shaft represented while staggering their work.")
                .defineInRange("audioIntervalTicks", 4, 1, 5);
        builder.pop();

        builder.push("crushingWheelParticles");
        // Shares the near/mid/far scheme of the fan and steam-jet sections, but with a default
        // nearPercent of 100, so nearby crushing bursts are not thinned by default.
        CRUSHING_WHEEL_PARTICLES_MAX_PER_TICK = builder.comment(
                        "Maximum crushing-wheel particles per client tick. Active item crushing emits groups of four.")
                .defineInRange("maxPerTick", 96, 0, 4096);
        CRUSHING_WHEEL_PARTICLES_NEAR_DISTANCE = builder
                .comment("Distance in blocks up to which nearPercent is used for crushing-wheel particles.")
                .defineInRange("nearDistance", 16, 1, 512);
        CRUSHING_WHEEL_PARTICLES_MID_DISTANCE = builder
                .comment("Distance in blocks up to which midPercent is used; farther particles use farPercent.")
                .defineInRange("midDistance", 32, 1, 1024);
        CRUSHING_WHEEL_PARTICLES_NEAR_PERCENT = builder
                .comment("Percentage of crushing-wheel particle bursts retained within nearDistance.")
                .defineInRange("nearPercent", 100, 0, 100);
        CRUSHING_WHEEL_PARTICLES_MID_PERCENT = builder
                .comment("Percentage of crushing-wheel particle bursts retained between the near and mid distances.")
                .defineInRange("midPercent", 50, 0, 100);
        CRUSHING_WHEEL_PARTICLES_FAR_PERCENT = builder
                .comment("Percentage of crushing-wheel particle bursts retained beyond midDistance.")
                .defineInRange("farPercent", 25, 0, 100);
        builder.pop();

        builder.push("depot");
        // Read into the standalone depotItemInstancingEnabled boolean, not into a record.
        DEPOT_ITEM_INSTANCING = builder.comment(
                        "Instance repeated static items rendered by stock world depots with compatible Iris/Sodium shaders.",
                        "Preserves Create's item placement, stack copies and animation. Shadows and unsupported items use the original renderer.",
                        "Shares the existing item cache and render budgets. Disable for a same-build A/B comparison.")
                .define("itemInstancingEnabled", true);
        builder.pop();

        builder.push("chuteParticles");
        // The only value in its section. ChuteParticleSettings wraps it without clamping beyond
        // the 0 to 4096 range.
        CHUTE_PARTICLES_MAX_PER_TICK = builder
                .comment("Maximum chute item particles spawned per client tick; nearer requests are kept first. Set to 0 to disable them.")
                .defineInRange("maxPerTick", 16, 0, 4096);
        builder.pop();

        builder.push("linkedOutlines");
        // All three outline values are copied unchanged into LinkedOutlineSettings in both modes.
        // The spec ranges are the only bounds applied.
        LINKED_OUTLINES_REBUILD_INTERVAL = builder.comment(
                        "Minimum ticks between rebuilding the combined linked-outline vertex buffer after geometry changes.")
                .defineInRange("rebuildIntervalTicks", 4, 1, 20);
        LINKED_OUTLINES_PREWARM_PER_FRAME = builder.comment(
                        "Maximum uncached outline-box shapes prepared per rendered frame.")
                .defineInRange("prewarmBoxesPerFrame", 16, 1, 128);
        LINKED_OUTLINES_MAX_CACHED_BOXES = builder.comment(
                        "Maximum distinct outline-box geometries retained in the client cache.")
                .defineInRange("maxCachedBoxes", 2048, 64, 16384);
        builder.pop();

        builder.push("factoryPanelFilterItems");
        // The effective value is !lossy || stored. Here the record component is
        // renderInShaderShadows, the same name as the stored key.
        FACTORY_PANEL_FILTER_RENDER_SHADOWS = builder.comment(
                        "Render factory-panel filter item icons in shader shadow passes.",
                        "This stored preference can omit shadows only while lossyRendering is true; exact mode forces the effective value on.")
                .define("renderInShaderShadows", false);
        FACTORY_PANEL_FILTER_MAIN_LOD_ENABLED = builder.comment(
                "Use stable distance LOD for factory-panel filter item icons in the main pass.",
                "Nearby panels remain exact; distant panels are spatially sampled without temporal flicker.",
                "Requires lossyRendering; exact mode keeps every filter icon.").define("mainLodEnabled", true);
        // refreshSettings raises farDistance to at least this value. With the defaults, 24 and 48
        // are already ordered and pass through unchanged.
        FACTORY_PANEL_FILTER_MID_DISTANCE = builder
                .comment("Distance in blocks where stable medium-density filter-icon sampling starts.")
                .defineInRange("midDistance", 24, 1, 512);
        FACTORY_PANEL_FILTER_FAR_DISTANCE = builder
                .comment("Distance in blocks where stable sparse filter-icon sampling starts.")
                .defineInRange("farDistance", 48, 1, 1024);
        FACTORY_PANEL_FILTER_MID_PERCENT = builder
                .comment("Stable percentage of factory-panel filter icons retained from the mid-distance boundary.")
                .defineInRange("midPercent", 50, 0, 100);
        FACTORY_PANEL_FILTER_FAR_PERCENT = builder
                .comment("Stable percentage of factory-panel filter icons retained from the far-distance boundary.")
                .defineInRange("farPercent", 20, 0, 100);
        builder.pop();

        builder.push("belt");
        // The effective value is lossy && stored. Exact mode turns the belt item LOD off while
        // leaving every distance and percent component populated.
        BELT_ITEM_RENDER_ENABLED = builder.comment(
                        "Enable stable per-item distance LOD for transported belt items.",
                        "Requires lossyRendering. Disabling it retains conservative frustum and shared-light optimizations.")
                .define("itemRenderLodEnabled", true);
        BELT_ITEM_RENDER_MID_DISTANCE = builder
                .comment("Distance where stable medium-density item sampling starts.")
                .defineInRange("itemRenderMidDistance", 32, 1, 512);
        BELT_ITEM_RENDER_FAR_LOD_DISTANCE = builder
                .comment("Distance where stable sparse item sampling starts.")
                .defineInRange("itemRenderFarLodDistance", 48, 1, 768);
        // refreshSettings chains two max calls across mid, farLod and far. Stored values 32, 20
        // and 10 become 32, 32 and 32, so each boundary is at least the one before it.
        BELT_ITEM_RENDER_FAR_DISTANCE = builder
                .comment("Maximum distance for transported belt item models.")
                .defineInRange("itemRenderFarDistance", 64, 1, 1024);
        BELT_ITEM_FAR_STATIC_MODEL_ENABLED = builder.comment(
                        "Use a cached single-quad far LOD for stable flat item models.",
                        "Foil, NBT-sensitive, 3D, custom, multi-pass, package, and Flerovium-rendered items always use their original renderer.")
                .define("itemFarStaticModelEnabled", true);
        // Not part of the max chain. The stored distance goes straight into
        // farStaticModelDistance.
        BELT_ITEM_FAR_STATIC_MODEL_DISTANCE = builder
                .comment("Distance where eligible flat transported items switch to the cached static far model.")
                .defineInRange("itemFarStaticModelDistance", 28, 1, 512);
        BELT_ITEM_RENDER_MID_PERCENT = builder
                .comment("Stable percentage of belt items retained in the medium LOD tier.")
                .defineInRange("itemRenderMidPercent", 50, 0, 100);
        BELT_ITEM_RENDER_FAR_PERCENT = builder
                .comment("Stable percentage of belt items retained in the sparse LOD tier.")
                .defineInRange("itemRenderFarPercent", 20, 0, 100);
        // Copied unchanged in both modes, as are the fake-shadow toggle, stackCopiesDistance and
        // shaderShadowDistance.
        BELT_ITEM_FAKE_SHADOW_DISTANCE = builder.comment(
                        "Maximum distance for Create's flat fake shadow below transported items.",
                        "Fake shadows are always omitted from Iris shader shadow passes.")
                .defineInRange("itemFakeShadowDistance", 24, 0, 512);
        BELT_ITEM_SKIP_FAKE_SHADOWS_WITH_SHADERS = builder.comment(
                        "Omit Create's flat transported-item shadow whenever a shaderpack is active.",
                        "The shader shadow map already supplies the corresponding visual cue.")
                .define("skipItemFakeShadowsWithShaders", true);
        BELT_ITEM_STACK_COPIES_DISTANCE = builder.comment(
                        "Maximum distance for extra visual copies of large item stacks.",
                        "The transported stack itself is still rendered beyond this distance.")
                .defineInRange("itemStackCopiesDistance", 12, 0, 64);
        BELT_ITEM_SHADER_SHADOW_DISTANCE = builder.comment(
                        "Maximum distance for transported item models in Iris shader shadow passes.",
                        "The shadow pass rejects the complete belt before item iteration and hard-caps this value at 12 blocks.",
                        "Set to 0 to omit transported item models from shader shadow maps.")
                .defineInRange("itemShaderShadowDistance", 12, 0, 256);
        BELT_BODY_SHADER_SHADOW_CULLING_ENABLED = builder.comment(
                        "Opt into lossy camera-distance culling and stable sampling of belt body shader shadows.",
                        "Disabled by default to preserve belt-to-belt shading and ground shadows within the shaderpack's shadow range.",
                        "Enabling this can let sunlight through stacked belts. Persistent VBOs and bulk vertex writes remain active either way.")
                .define("bodyShaderShadowCullingEnabled", false);
        // The stored distance is always copied into bodyShaderShadowDistance. Only the separate
        // culling flag is combined as lossy && stored.
        BELT_BODY_SHADER_SHADOW_DISTANCE = builder
                .comment("Requested maximum distance for fallback-rendered belt body geometry in Iris shadow passes.",
                        "Only applies when bodyShaderShadowCullingEnabled is true; otherwise the shaderpack controls the shadow range.",
                        "The fallback uses one decision for the complete belt and caps this at 16 blocks; from 8 to 16 blocks it retains one stable belt in four.",
                        "This is ignored while Flywheel visualization is active. Set to 0 to omit fallback belt bodies from shadow maps.")
                .defineInRange("bodyShaderShadowDistance", 16, 0, 256);
        // These three values form BeltBodyVboSettings, a record separate from
        // BeltItemRenderSettings. None of them is gated by lossy mode.
        BELT_BODY_MAIN_VBO_ENABLED = builder.comment(
                        "Cache fallback belt body templates in persistent GPU buffers for the MAIN shader pass.",
                        "Each visible belt then submits only its transform and scrolling UV offset.",
                        "Requires Iris and Sodium, is disabled when irisflw owns belt visualization, and safely falls back on unsupported formats.")
                .define("bodyMainPersistentVboEnabled", true);
        BELT_BODY_MAIN_VBO_MAX_CACHE_MIB = builder.comment(
                        "Maximum GPU memory used by persistent fallback belt body templates.")
                .defineInRange("bodyMainPersistentVboMaxCacheMiB", 64, 8, 256);
        // maxUploadNanosPerFrame converts the default 2.0 to 2,000,000 ns and the ceiling 8.0 to
        // 8,000,000 ns.
        BELT_BODY_MAIN_VBO_MAX_UPLOAD_MILLIS_PER_FRAME = builder.comment(
                        "Soft per-frame time budget for creating new persistent belt body VBOs.")
                .defineInRange("bodyMainPersistentVboMaxUploadMillisPerFrame", 2.0D, 0.25D, 8.0D);
        builder.pop();

        builder.push("kineticAudio");
        // Both kinetic audio values are copied unchanged into KineticAudioSettings. A stored 0
        // reaches the record as 0.
        KINETIC_AUDIO_MAX_DISTANCE = builder.comment(
                        "Distance in blocks within which non-shaft kinetic machines contribute ambient audio every tick.",
                        "Set to 0 to update them every tick at all distances.")
                .defineInRange("maxDistance", 48, 0, 512);
        KINETIC_AUDIO_FAR_INTERVAL = builder
                .comment("Client tick interval for non-shaft kinetic ambient-audio contributions beyond maxDistance.")
                .defineInRange("farIntervalTicks", 4, 1, 20);
        builder.pop();

        builder.push("steamJetParticles");
        STEAM_JET_MAX_PER_TICK = builder.comment(
                        "Maximum steam-jet particles spawned per client tick. Set to 0 to disable them.")
                .defineInRange("maxPerTick", 96, 0, 4096);
        STEAM_JET_NEAR_DISTANCE = builder
                .comment("Distance in blocks up to which nearPercent is used for steam-jet particles.")
                .defineInRange("nearDistance", 16, 1, 512);
        STEAM_JET_MID_DISTANCE = builder
                .comment("Distance in blocks up to which midPercent is used; farther particles use farPercent.")
                .defineInRange("midDistance", 32, 1, 1024);
        STEAM_JET_NEAR_PERCENT = builder
                .comment("Percentage of steam-jet particles retained within nearDistance.")
                .defineInRange("nearPercent", 80, 0, 100);
        STEAM_JET_MID_PERCENT = builder
                .comment("Percentage of steam-jet particles retained between the near and mid distances.")
                .defineInRange("midPercent", 50, 0, 100);
        STEAM_JET_FAR_PERCENT = builder
                .comment("Percentage of steam-jet particles retained beyond midDistance.")
                .defineInRange("farPercent", 25, 0, 100);
        // soundDistance becomes a seventh component of SteamJetSettings, after the six values it
        // shares in shape with the other particle records.
        STEAM_JET_SOUND_DISTANCE = builder
                .comment("Queue steam jet sounds only inside this distance. Set to 0 to disable sound culling.")
                .defineInRange("soundDistance", 96, 0, 1024);
        builder.pop();

        builder.push("chainConveyorRender");
        CHAIN_CONVEYOR_RENDER_ENABLED = builder.comment(
                        "Enable Chain Conveyor span culling, light caching, and far-distance geometry LOD.",
                        "With Iris shaders, main-pass chain spans use Create's original renderer for compatibility.")
                .define("enabled", true);
        // Copied unchanged, as are directVertexWriter and behindCameraCulling. Only farSinglePlane
        // and the two distances depend on lossy mode.
        CHAIN_CONVEYOR_PERSISTENT_WHEEL_VBO = builder.comment(
                        "Keep the stock Chain Conveyor wheel geometry resident on the GPU and submit visible wheels as rigid instances.",
                        "Requires Sodium, Iris, and an active shaderpack; unsupported states use the direct writer fallback.")
                .define("persistentWheelVbo", true);
        CHAIN_CONVEYOR_DIRECT_VERTEX_WRITER = builder.comment(
                        "Use compatible bulk vertex writers for Chain Conveyor spans and as the stock wheel VBO fallback.",
                        "Main-pass chain spans use Create's writer while Iris shaders are active.")
                .define("directVertexWriter", true);
        CHAIN_CONVEYOR_FAR_SINGLE_PLANE = builder.comment(
                        "Render one double-sided face instead of two beyond Create's 48-block chain MIP distance.",
                        "Ignored for main-pass chain spans while Iris shaders are active and whenever lossyRendering is false.")
                .define("farSinglePlane", true);
        CHAIN_CONVEYOR_BEHIND_CAMERA_CULLING = builder
                .comment("Skip a chain span when its complete bounds are behind the main camera plane.")
                .define("behindCameraCulling", true);
        // Used only in lossy mode. Exact mode substitutes Integer.MAX_VALUE, which no real camera
        // distance reaches, so no span is dropped by distance.
        CHAIN_CONVEYOR_MAX_RENDER_DISTANCE = builder
                .comment("Maximum camera-to-chain distance in blocks.")
                .defineInRange("maxRenderDistance", 192, 32, 512);
        // In lossy mode the stored default 0 reaches the record unchanged. In exact mode
        // Integer.MAX_VALUE replaces it. A 0 cannot serve as "no limit" here, because 0 is the
        // value that omits these shadows.
        CHAIN_CONVEYOR_SHADOW_RENDER_DISTANCE = builder.comment(
                        "Maximum distance for Chain Conveyor spans in shader shadow passes.",
                        "Set to 0 to omit their shadows while lossyRendering is true; exact mode does not apply this distance.")
                .defineInRange("shadowRenderDistance", 0, 0, 256);
        builder.pop();

        builder.push("displayBoard");
        DISPLAY_BOARD_ENABLED = builder
                .comment("Enable Display Board text, visibility, and shader-fallback rendering optimizations.")
                .define("enabled", true);
        // The effective value is !lossy || stored, the same rule as the other shadow toggles.
        DISPLAY_BOARD_RENDER_SHADER_SHADOWS = builder.comment(
                        "Render Display Board text and internal cogwheels in shader shadow passes.",
                        "This stored preference can omit shadows only while lossyRendering is true; exact mode forces the effective value on.")
                .define("renderShaderShadows", false);
        DISPLAY_BOARD_STABLE_TEXT_CACHE = builder.comment(
                        "Compile stable Display Board sections once per resource generation.",
                        "Active flap transitions remain dynamic and unsupported text falls back to the exact original character path.")
                .define("stableTextCache", true);
        DISPLAY_BOARD_EXTENDED_VERTEX_WRITER = builder.comment(
                        "Bulk-write stock fallback cogwheels in Iris' exact extended terrain format when the persistent VBO path is unavailable.",
                        "This is owned by this mod and does not require CreateBetterFPS, Colorwheel, or irisflw.",
                        "Unsupported consumers, transforms, colors, formats, and shader states use Create's original renderer.")
                .define("extendedVertexWriter", true);
        DISPLAY_BOARD_COMPLETE_PANEL_OCCLUSION = builder.comment(
                        "Skip a cogwheel only when its complete conservative bounds project behind the opaque front or rear shell of its complete Display Board.",
                        "Cogwheels that can be seen through side, top, bottom, or perimeter openings remain rendered.")
                .define("completePanelOcclusion", true);
        DISPLAY_BOARD_PERSISTENT_COG_VBO = builder.comment(
                        "Upload the stock shaftless cogwheel mesh once and retain only rigid per-instance transforms each frame.",
                        "Requires Iris only while a shaderpack disables Flywheel; it does not require another optimization mod.")
                .define("persistentCogVbo", true);
        DISPLAY_BOARD_INSTANCED_COG_DRAW = builder.comment(
                        "Draw compatible Display Board cogwheel buckets with this mod's Iris rigid-instance shader variant.",
                        "Unsupported shader stages or hardware fall back to exact persistent VBO draws.")
                .define("instancedCogDraw", true);
        DISPLAY_BOARD_COG_VBO_CACHE_MIB = builder
                .comment("Maximum GPU memory retained by Display Board cogwheel VBO light and material variants.")
                .defineInRange("cogVboCacheMiB", 16, 4, 128);
        // Here 0 is the "no limit" value. Exact mode therefore sends 0, unlike the chain conveyor,
        // which needs Integer.MAX_VALUE.
        DISPLAY_BOARD_MAX_RENDER_DISTANCE = builder.comment(
                        "Maximum distance from the camera to the nearest point of a Display Board's complete bounds.",
                        "Set to 0 to disable distance culling; exact mode also disables it while retaining full-board frustum culling.")
                .defineInRange("maxRenderDistance", 128, 0, 1024);
        builder.pop();

        builder.push("renderBudget");
        // This comment has no define of its own; the builder holds it for the next value defined,
        // retainedGpuMiB. The other MiB budget values below carry no comments.
        builder.comment(
                "Shared limits for owned optimized mesh and instance payloads; JVM/driver overhead and vanilla rendering are excluded.",
                "Exhausted budgets retain the original renderer. Defaults are conservative limits, not measured break-even points.");
        // Each MiB count is multiplied by 1024L * 1024L in refreshSettings. The default 128
        // becomes 134,217,728 bytes and the ceiling 1024 becomes 1,073,741,824.
        RENDER_GPU_MIB = builder.defineInRange("retainedGpuMiB", 128, 8, 1024);
        RENDER_CPU_MIB = builder.defineInRange("retainedCpuMiB", 128, 8, 1024);
        RENDER_SCRATCH_MIB = builder.defineInRange("buildScratchMiB", 64, 1, 512);
        RENDER_STATIC_MIB = builder.defineInRange("staticUploadMiBPerFrame", 8, 1, 128);
        RENDER_INSTANCE_MIB = builder.defineInRange("instanceUploadMiBPerFrame", 16, 1, 256);
        RENDER_MESH_MIB = builder.defineInRange("maxMeshMiB", 8, 1, 64);
        // Converted to nanoseconds by multiplying by 1,000,000 and truncating to long. The default
        // 4.0 becomes 4,000,000 ns and the minimum 0.25 becomes 250,000 ns.
        RENDER_BUILD_MILLIS = builder.comment(
                        "Soft limit: an individual build may exceed this time; subsequent builds use the original path.")
                .defineInRange("buildMillisPerFrame", 4.0D, 0.25D, 32.0D);
        builder.pop();

        // Called after the final pop, so every define above is part of SPEC. A define added after
        // this line would not be.
        SPEC = builder.build();
    }

    /**
     * Private, so the class cannot be instantiated and is used only through its static members.
     */
    private StellarClientConfig() {
    }

    /**
     * Returns the value captured at the last refresh, or false before any load.
     */
    public static boolean lossyRenderingEnabled() {
        return lossyRenderingEnabled;
    }

    public static RenderBudgetSettings renderBudget() {
        return renderBudget;
    }

    public static FanParticleSettings fanParticles() {
        return fanParticles;
    }

    public static ShaderFlywheelSettings shaderFlywheel() {
        return shaderFlywheel;
    }

    public static BlazeBurnerSettings blazeBurner() {
        return blazeBurner;
    }

    public static FrogportSettings frogport() {
        return frogport;
    }

    public static WaterWheelVboSettings waterWheelVbo() {
        return waterWheelVbo;
    }

    /**
     * Before the first load this returns the inline LOD-off value declared on the field, not
     * WaterWheelLodSettings.DEFAULT.
     */
    public static WaterWheelLodSettings waterWheelLod() {
        return waterWheelLod;
    }

    public static KineticMachineVboSettings kineticMachineVbo() {
        return kineticMachineVbo;
    }

    public static CopycatKineticVboSettings copycatKineticVbo() {
        return copycatKineticVbo;
    }

    public static AeronauticsSettings aeronautics() {
        return aeronautics;
    }

    public static boolean spoutPersistentVboEnabled() {
        return spoutPersistentVboEnabled;
    }

    public static boolean sawPersistentVboEnabled() {
        return sawPersistentVboEnabled;
    }

    public static boolean sawIdleClientFastPathsEnabled() {
        return sawIdleClientFastPathsEnabled;
    }

    public static MechanicalPumpSettings mechanicalPump() {
        return mechanicalPump;
    }

    public static DrillSettings drill() {
        return drill;
    }

    public static MillstoneSettings millstone() {
        return millstone;
    }

    public static ShaftSettings shaft() {
        return shaft;
    }

    public static boolean shaftExperimentalInstanceLight() {
        return shaftExperimentalInstanceLight;
    }

    public static CrushingWheelParticleSettings crushingWheelParticles() {
        return crushingWheelParticles;
    }

    public static ChuteParticleSettings chuteParticles() {
        return chuteParticles;
    }

    /**
     * Returns the standalone boolean. It is true before any load and afterwards always equals the
     * stored key, in either mode.
     */
    public static boolean depotItemInstancingEnabled() {
        return depotItemInstancingEnabled;
    }

    public static LinkedOutlineSettings linkedOutlines() {
        return linkedOutlines;
    }

    public static FactoryPanelFilterItemSettings factoryPanelFilterItems() {
        return factoryPanelFilterItems;
    }

    public static BeltItemRenderSettings beltItemRender() {
        return beltItemRender;
    }

    public static BeltBodyVboSettings beltBodyVbo() {
        return beltBodyVbo;
    }

    public static KineticAudioSettings kineticAudio() {
        return kineticAudio;
    }

    public static SteamJetSettings steamJetParticles() {
        return steamJetParticles;
    }

    /**
     * In exact mode the returned record carries Integer.MAX_VALUE in both distance components and
     * false for farSinglePlane. Before the first load it carries the same values through DEFAULT.
     */
    public static ChainConveyorRenderSettings chainConveyorRender() {
        return chainConveyorRender;
    }

    public static DisplayBoardSettings displayBoard() {
        return displayBoard;
    }

    public static BlockBreakSoundSettings blockBreakSound() {
        return blockBreakSound;
    }

    public static BlockBreakEffectSettings blockBreakEffects() {
        return blockBreakEffects;
    }

    public static boolean breakingTextureCacheEnabled() {
        return breakingTextureCacheEnabled;
    }

    @SubscribeEvent
    public static void onConfigLoaded(ModConfigEvent.Loading event) {
        // Events for any config whose spec is not this exact instance are ignored, so other config
        // files seen by the same handler do not overwrite these snapshots.
        if (event.getConfig().getSpec() == SPEC) {
            refreshSettings();
        }
    }

    @SubscribeEvent
    public static void onConfigReloaded(ModConfigEvent.Reloading event) {
        // A reload goes through the same refreshSettings as the first load. Changed values
        // therefore replace every snapshot, not only the groups that changed.
        if (event.getConfig().getSpec() == SPEC) {
            refreshSettings();
        }
    }

    // Without lossy rendering, effective values force shadows on and lossy reductions off.
    private static void refreshSettings() {
        // Read first, and kept in the local lossy, which is used for every decision below. All
        // groups built in one refresh therefore use the same flag value.
        lossyRenderingEnabled = LOSSY_RENDERING.get();
        boolean lossy = lossyRenderingEnabled;
        // RENDER_GPU_MIB.get() returns an Integer, and multiplying it by 1024L makes the
        // arithmetic long. Even the largest allowed count, 1024 MiB, is 1,073,741,824 bytes with
        // no int overflow.
        renderBudget = new RenderBudgetSettings(
                RENDER_GPU_MIB.get() * 1024L * 1024L,
                RENDER_CPU_MIB.get() * 1024L * 1024L,
                RENDER_SCRATCH_MIB.get() * 1024L * 1024L,
                RENDER_STATIC_MIB.get() * 1024L * 1024L,
                RENDER_INSTANCE_MIB.get() * 1024L * 1024L,
                RENDER_MESH_MIB.get() * 1024L * 1024L,
                (long) (RENDER_BUILD_MILLIS.get() * 1_000_000D));

        // The near distance is taken as stored. The mid distance is raised to it if lower, so a
        // stored near of 40 with mid 32 gives mid 40 and an empty middle band.
        int nearDistance = FAN_PARTICLES_NEAR_DISTANCE.get();
        int midDistance = Math.max(nearDistance, FAN_PARTICLES_MID_DISTANCE.get());
        fanParticles = new FanParticleSettings(
                FAN_PARTICLES_MAX_PER_TICK.get(),
                nearDistance,
                midDistance,
                FAN_PARTICLES_NEAR_PERCENT.get(),
                FAN_PARTICLES_MID_PERCENT.get(),
                FAN_PARTICLES_FAR_PERCENT.get());

        // This value and the blaze burner's vertex-cache and block-above flags pass through
        // unchanged in both modes.
        shaderFlywheel = new ShaderFlywheelSettings(FORCE_COLORWHEEL_FALLBACK.get());
        // The third argument uses lossy && stored, which is false in exact mode. The fourth uses
        // !lossy || stored, which is true in exact mode. These two forms recur below: && switches
        // a reduction off, and || switches a shadow on.
        blazeBurner = new BlazeBurnerSettings(BLAZE_BURNER_EXTENDED_VERTEX_CACHE.get(),
                BLAZE_BURNER_CACHE_BLOCK_ABOVE.get(),
                lossy && BLAZE_BURNER_PARTICLE_LOD.get(), !lossy || BLAZE_BURNER_RENDER_SHADER_SHADOWS.get());
        // Only the shadow mode depends on the flag. The simplified distance and the cache size are
        // copied as stored.
        frogport = new FrogportSettings(FROGPORT_EXTENDED_VERTEX_WRITER.get(),
                FROGPORT_PERSISTENT_VBO.get(), FROGPORT_INSTANCED_DRAW.get(),
                lossy ? FROGPORT_SHADOW_MODE.get() : FrogportShadowMode.FULL,
                FROGPORT_SHADOW_SIMPLIFIED_DISTANCE.get(),
                FROGPORT_VBO_CACHE_MIB.get());
        // The two numeric limits are copied as stored. Their byte and nanosecond forms are
        // computed by the record's own methods, not here.
        waterWheelVbo = new WaterWheelVboSettings(WATER_WHEEL_VBO_ENABLED.get(),
                !lossy || WATER_WHEEL_RENDER_SHADOWS.get(),
                WATER_WHEEL_MAX_CACHE_MIB.get(),
                WATER_WHEEL_MAX_UPLOAD_MILLIS_PER_FRAME.get());
        // The LOD proxy is lossy, so exact mode turns it off; the record orders the distances.
        waterWheelLod = new WaterWheelLodSettings(lossy && WATER_WHEEL_LOD_ENABLED.get(),
                WATER_WHEEL_LOD_FULL_DETAIL_DISTANCE.get(), WATER_WHEEL_LOD_LOW_DETAIL_DISTANCE.get());
        // Only the shadow component is forced true in exact mode. The enabled flag is copied as
        // stored.
        kineticMachineVbo = new KineticMachineVboSettings(KINETIC_MACHINE_VBO_ENABLED.get(),
                !lossy || KINETIC_MACHINE_RENDER_SHADOWS.get());
        copycatKineticVbo = new CopycatKineticVboSettings(COPYCAT_KINETIC_VBO_ENABLED.get(),
                COPYCAT_KINETIC_VBO_DIAGNOSTICS.get());
        aeronautics = new AeronauticsSettings(AERONAUTICS_JET_RUDDER_NORMALS.get(),
                AERONAUTICS_RIGID_PART_VBO.get(),
                AERONAUTICS_SUBLEVEL_SECTION_CULLING.get(),
                AERONAUTICS_CONTRAPTION_BULK_WRITER.get());
        // These three standalone booleans are assigned directly, each as its own volatile write,
        // so a concurrent reader can observe them updating one at a time.
        spoutPersistentVboEnabled = SPOUT_PERSISTENT_VBO_ENABLED.get();
        sawPersistentVboEnabled = SAW_PERSISTENT_VBO_ENABLED.get();
        sawIdleClientFastPathsEnabled = SAW_IDLE_CLIENT_FAST_PATHS_ENABLED.get();
        mechanicalPump = new MechanicalPumpSettings(MECHANICAL_PUMP_VBO_ENABLED.get(),
                !lossy || MECHANICAL_PUMP_RENDER_SHADOWS.get(),
                MECHANICAL_PUMP_SKIP_IDLE_CLIENT_FLUID_TICK.get());
        // The sound and effect limits are copied as stored. Their own enabled flags decide whether
        // they apply, independently of lossy mode.
        blockBreakSound = new BlockBreakSoundSettings(BLOCK_BREAK_SOUND_ENABLED.get(),
                BLOCK_BREAK_SOUND_MAX_PER_TICK.get());
        blockBreakEffects = new BlockBreakEffectSettings(BLOCK_BREAK_EFFECTS_ENABLED.get(),
                BLOCK_BREAK_EFFECTS_MAX_BURSTS_PER_TICK.get(),
                BLOCK_BREAK_EFFECTS_MAX_PARTICLES_PER_TICK.get(),
                BLOCK_BREAK_EFFECTS_MAX_LIVE_PARTICLES.get(),
                BLOCK_BREAK_EFFECTS_RETAIN_PERCENT.get(),
                BLOCK_BREAK_EFFECTS_SKIP_COLLISION.get());
        breakingTextureCacheEnabled = BREAKING_TEXTURE_CACHE_ENABLED.get();
        drill = new DrillSettings(DRILL_PERSISTENT_VBO_ENABLED.get(),
                !lossy || DRILL_RENDER_SHADER_SHADOWS.get());
        // The same clamp as the fan distances, applied to mid and far: a stored far below mid is
        // raised to mid.
        int millstoneMidDistance = MILLSTONE_LOD_MID_DISTANCE.get();
        int millstoneFarDistance = Math.max(millstoneMidDistance, MILLSTONE_LOD_FAR_DISTANCE.get());
        millstone = new MillstoneSettings(lossy && MILLSTONE_MAIN_LOD_ENABLED.get(),
                millstoneMidDistance, millstoneFarDistance,
                MILLSTONE_LOD_MID_PERCENT.get(), MILLSTONE_LOD_FAR_PERCENT.get());
        shaft = new ShaftSettings(SHAFT_PERSISTENT_VBO_ENABLED.get(),
                SHAFT_INSTANCED_DRAW_ENABLED.get(),
                !lossy || SHAFT_RENDER_SHADER_SHADOWS.get(),
                SHAFT_AUDIO_INTERVAL_TICKS.get());
        shaftExperimentalInstanceLight = SHAFT_EXPERIMENTAL_INSTANCE_LIGHT.get();
        // The same near/mid clamp as the fan section. With the defaults, 16 and 32 pass through
        // unchanged.
        int crushingWheelNearDistance = CRUSHING_WHEEL_PARTICLES_NEAR_DISTANCE.get();
        int crushingWheelMidDistance = Math.max(crushingWheelNearDistance,
                CRUSHING_WHEEL_PARTICLES_MID_DISTANCE.get());
        crushingWheelParticles = new CrushingWheelParticleSettings(
                CRUSHING_WHEEL_PARTICLES_MAX_PER_TICK.get(),
                crushingWheelNearDistance,
                crushingWheelMidDistance,
                CRUSHING_WHEEL_PARTICLES_NEAR_PERCENT.get(),
                CRUSHING_WHEEL_PARTICLES_MID_PERCENT.get(),
                CRUSHING_WHEEL_PARTICLES_FAR_PERCENT.get());
        linkedOutlines = new LinkedOutlineSettings(
                LINKED_OUTLINES_REBUILD_INTERVAL.get(),
                LINKED_OUTLINES_PREWARM_PER_FRAME.get(),
                LINKED_OUTLINES_MAX_CACHED_BOXES.get());
        // Far is raised to at least mid before the record is built, matching the millstone rule.
        int factoryPanelMidDistance = FACTORY_PANEL_FILTER_MID_DISTANCE.get();
        int factoryPanelFarDistance = Math.max(factoryPanelMidDistance,
                FACTORY_PANEL_FILTER_FAR_DISTANCE.get());
        // The first argument forces filter shadows on in exact mode, and the second forces the LOD
        // off.
        factoryPanelFilterItems = new FactoryPanelFilterItemSettings(!lossy || FACTORY_PANEL_FILTER_RENDER_SHADOWS.get(),
                lossy && FACTORY_PANEL_FILTER_MAIN_LOD_ENABLED.get(),
                factoryPanelMidDistance, factoryPanelFarDistance,
                FACTORY_PANEL_FILTER_MID_PERCENT.get(), FACTORY_PANEL_FILTER_FAR_PERCENT.get());
        chuteParticles = new ChuteParticleSettings(CHUTE_PARTICLES_MAX_PER_TICK.get());
        depotItemInstancingEnabled = DEPOT_ITEM_INSTANCING.get();
        // The three belt distances are clamped in a chain: farLod is at least mid, and far is at
        // least the clamped farLod.
        int beltMidDistance = BELT_ITEM_RENDER_MID_DISTANCE.get();
        int beltFarLodDistance = Math.max(beltMidDistance, BELT_ITEM_RENDER_FAR_LOD_DISTANCE.get());
        int beltFarDistance = Math.max(beltFarLodDistance, BELT_ITEM_RENDER_FAR_DISTANCE.get());
        // Fourteen positional arguments. Their order must match the record's components exactly,
        // because neighbouring int parameters would accept each other's values without a compile
        // error.
        beltItemRender = new BeltItemRenderSettings(lossy && BELT_ITEM_RENDER_ENABLED.get(),
                beltMidDistance, beltFarLodDistance,
                beltFarDistance, BELT_ITEM_FAR_STATIC_MODEL_ENABLED.get(),
                BELT_ITEM_FAR_STATIC_MODEL_DISTANCE.get(),
                BELT_ITEM_RENDER_MID_PERCENT.get(), BELT_ITEM_RENDER_FAR_PERCENT.get(),
                BELT_ITEM_FAKE_SHADOW_DISTANCE.get(), BELT_ITEM_SKIP_FAKE_SHADOWS_WITH_SHADERS.get(),
                BELT_ITEM_STACK_COPIES_DISTANCE.get(), BELT_ITEM_SHADER_SHADOW_DISTANCE.get(),
                BELT_BODY_SHADER_SHADOW_DISTANCE.get(),
                lossy && BELT_BODY_SHADER_SHADOW_CULLING_ENABLED.get());
        beltBodyVbo = new BeltBodyVboSettings(BELT_BODY_MAIN_VBO_ENABLED.get(),
                BELT_BODY_MAIN_VBO_MAX_CACHE_MIB.get(),
                BELT_BODY_MAIN_VBO_MAX_UPLOAD_MILLIS_PER_FRAME.get());
        kineticAudio = new KineticAudioSettings(KINETIC_AUDIO_MAX_DISTANCE.get(),
                KINETIC_AUDIO_FAR_INTERVAL.get());
        int steamNearDistance = STEAM_JET_NEAR_DISTANCE.get();
        int steamMidDistance = Math.max(steamNearDistance, STEAM_JET_MID_DISTANCE.get());
        steamJetParticles = new SteamJetSettings(STEAM_JET_MAX_PER_TICK.get(),
                steamNearDistance, steamMidDistance,
                STEAM_JET_NEAR_PERCENT.get(), STEAM_JET_MID_PERCENT.get(), STEAM_JET_FAR_PERCENT.get(),
                STEAM_JET_SOUND_DISTANCE.get());
        // Exact mode passes false for farSinglePlane and Integer.MAX_VALUE for both distances.
        // Lossy mode passes all three stored values.
        chainConveyorRender = new ChainConveyorRenderSettings(CHAIN_CONVEYOR_RENDER_ENABLED.get(),
                CHAIN_CONVEYOR_PERSISTENT_WHEEL_VBO.get(),
                CHAIN_CONVEYOR_DIRECT_VERTEX_WRITER.get(),
                lossy && CHAIN_CONVEYOR_FAR_SINGLE_PLANE.get(),
                CHAIN_CONVEYOR_BEHIND_CAMERA_CULLING.get(),
                lossy ? CHAIN_CONVEYOR_MAX_RENDER_DISTANCE.get() : Integer.MAX_VALUE,
                lossy ? CHAIN_CONVEYOR_SHADOW_RENDER_DISTANCE.get() : Integer.MAX_VALUE);
        // Only the shadow toggle and the final distance depend on the flag. The distance becomes 0
        // in exact mode, the value this record treats as no distance limit.
        displayBoard = new DisplayBoardSettings(DISPLAY_BOARD_ENABLED.get(),
                !lossy || DISPLAY_BOARD_RENDER_SHADER_SHADOWS.get(),
                DISPLAY_BOARD_STABLE_TEXT_CACHE.get(),
                DISPLAY_BOARD_EXTENDED_VERTEX_WRITER.get(),
                DISPLAY_BOARD_COMPLETE_PANEL_OCCLUSION.get(),
                DISPLAY_BOARD_PERSISTENT_COG_VBO.get(),
                DISPLAY_BOARD_INSTANCED_COG_DRAW.get(),
                DISPLAY_BOARD_COG_VBO_CACHE_MIB.get(),
                lossy ? DISPLAY_BOARD_MAX_RENDER_DISTANCE.get() : 0);
    }

    /**
     * All budget figures are already in bytes or nanoseconds, so consumers need no further unit
     * conversion.
     */
    public record RenderBudgetSettings(long retainedGpuBytes, long retainedCpuBytes, long scratchBytes,
                                       long staticBytesPerFrame, long instanceBytesPerFrame,
                                       long maxMeshBytes, long maxBuildNanos) {
        /**
         * 128L * 1024L * 1024L is 134,217,728 bytes, 64 MiB is 67,108,864, 16 MiB is 16,777,216
         * and 8 MiB is 8,388,608. The final 4,000,000 ns equals the 4 ms build default.
         */
        private static final RenderBudgetSettings DEFAULT = new RenderBudgetSettings(
                128L * 1024L * 1024L, 128L * 1024L * 1024L, 64L * 1024L * 1024L,
                8L * 1024L * 1024L, 16L * 1024L * 1024L, 8L * 1024L * 1024L,
                4_000_000L);
    }

    /**
     * Implements ParticleThrottle.Settings, so values of this type can be passed where that
     * interface is expected. The crushing-wheel and steam-jet records implement the same
     * interface.
     */
    public record FanParticleSettings(
            int maxPerTick,
            int nearDistance,
            int midDistance,
            int nearPercent,
            int midPercent,
            int farPercent
    ) implements ParticleThrottle.Settings {
        /**
         * Equals the fanParticles spec defaults, which are already ordered, so the clamp in
         * refreshSettings leaves them as they are.
         */
        private static final FanParticleSettings DEFAULT = new FanParticleSettings(96, 16, 32, 80, 50, 25);
    }

    public record ShaderFlywheelSettings(boolean forceColorwheelFallback) {
        private static final ShaderFlywheelSettings DEFAULT = new ShaderFlywheelSettings(false);
    }

    public record BlazeBurnerSettings(boolean extendedVertexCache, boolean cacheBlockAbove,
                                      boolean particleLod, boolean renderShaderShadows) {
        /**
         * particleLod is false and renderShaderShadows is true, the effective exact-mode values,
         * even though the stored defaults are true and false.
         */
        private static final BlazeBurnerSettings DEFAULT = new BlazeBurnerSettings(true, true, false, true);
    }

    public record WaterWheelVboSettings(
            boolean enabled,
            boolean renderShadows,
            int maxCacheMiB,
            double maxUploadMillisPerFrame
    ) {
        /**
         * renderShadows is true here, the exact-mode result, while the stored default for that key
         * is false.
         */
        private static final WaterWheelVboSettings DEFAULT = new WaterWheelVboSettings(true, true, 96, 4.0D);

        /**
         * The cast to long happens before the multiplication, so the product is computed in long
         * arithmetic. 96 MiB gives 100,663,296 bytes.
         */
        public long maxCacheBytes() {
            return (long) maxCacheMiB * 1024L * 1024L;
        }

        /**
         * The double is multiplied by 1,000,000 and truncated toward zero by the cast. 4.0 ms
         * gives 4,000,000 ns.
         */
        public long maxUploadNanosPerFrame() {
            return (long) (maxUploadMillisPerFrame * 1_000_000D);
        }
    }

    public record KineticMachineVboSettings(boolean enabled, boolean renderShadows) {
        /**
         * renderShadows defaults to true, the effective exact-mode value, not the stored false.
         */
        private static final KineticMachineVboSettings DEFAULT = new KineticMachineVboSettings(true, true);
    }

    /**
     * This record and AeronauticsSettings have no DEFAULT constants. Their starting values are
     * written inline on the snapshot fields.
     */
    public record CopycatKineticVboSettings(boolean enabled, boolean diagnostics) {
    }

    public record AeronauticsSettings(boolean jetRudderNormals, boolean rigidPartVbo,
                                      boolean sublevelSectionCulling, boolean contraptionBulkWriter) {
    }

    /**
     * Only FULL is possible in exact mode, because refreshSettings substitutes it for the stored
     * choice.
     */
    public enum FrogportShadowMode {
        FULL,
        FAR_SIMPLIFIED,
        DISABLED
    }

    public record FrogportSettings(boolean extendedVertexWriter, boolean persistentVbo,
            boolean instancedDraw, FrogportShadowMode shadowMode, int shadowSimplifiedDistance,
            int vboCacheMiB) {
        /**
         * FULL with distance 32 and cache 16 MiB, the exact-mode effective values before any
         * config is read.
         */
        private static final FrogportSettings DEFAULT = new FrogportSettings(true, true, true,
                FrogportShadowMode.FULL, 32, 16);

        /**
         * Casts to long before multiplying. The default 16 gives 16,777,216 bytes.
         */
        public long vboCacheBytes() {
            return (long) vboCacheMiB * 1024L * 1024L;
        }
    }

    public record MechanicalPumpSettings(boolean persistentVboEnabled, boolean renderShaderShadows,
                                         boolean skipIdleClientFluidTick) {
        private static final MechanicalPumpSettings DEFAULT =
                new MechanicalPumpSettings(true, true, true);
    }

    public record DrillSettings(boolean persistentVboEnabled, boolean renderShaderShadows) {
        private static final DrillSettings DEFAULT = new DrillSettings(true, true);
    }

    public record MillstoneSettings(boolean mainLodEnabled, int midDistance, int farDistance,
                                    int midPercent, int farPercent) {
        /**
         * mainLodEnabled is false, because exact mode is in force before the first load, while the
         * distances and percents match the stored defaults.
         */
        private static final MillstoneSettings DEFAULT =
                new MillstoneSettings(false, 32, 64, 50, 25);
    }

    public record ShaftSettings(boolean persistentVboEnabled, boolean instancedDrawEnabled,
                                boolean renderShaderShadows, int audioIntervalTicks) {
        /**
         * The third component is true, the exact-mode value of the renderInstanceShadows key. The
         * audio interval is the default 4 ticks.
         */
        private static final ShaftSettings DEFAULT = new ShaftSettings(true, true, true, 4);
    }

    public record BlockBreakEffectSettings(boolean enabled, int maxBurstsPerTick,
                                           int maxParticlesPerTick, int maxLiveParticles,
                                           int retainPercent, boolean skipCollision) {
        /**
         * The same values as the spec defaults. Effects stay off until the stored enabled flag is
         * set.
         */
        private static final BlockBreakEffectSettings DEFAULT =
                new BlockBreakEffectSettings(false, 4, 256, 2048, 100, false);
    }

    public record BlockBreakSoundSettings(boolean enabled, int maxPerTick) {
        private static final BlockBreakSoundSettings DEFAULT = new BlockBreakSoundSettings(false, 32);
    }

    public record CrushingWheelParticleSettings(
            int maxPerTick,
            int nearDistance,
            int midDistance,
            int nearPercent,
            int midPercent,
            int farPercent
    ) implements ParticleThrottle.Settings {
        /**
         * Like the fan record, but with nearPercent 100, following the crushing-wheel spec
         * default.
         */
        private static final CrushingWheelParticleSettings DEFAULT =
                new CrushingWheelParticleSettings(96, 16, 32, 100, 50, 25);
    }

    public record ChuteParticleSettings(int maxPerTick) {
        private static final ChuteParticleSettings DEFAULT = new ChuteParticleSettings(16);
    }

    public record LinkedOutlineSettings(int rebuildIntervalTicks, int prewarmBoxesPerFrame,
                                        int maxCachedBoxes) {
        private static final LinkedOutlineSettings DEFAULT = new LinkedOutlineSettings(4, 16, 2048);
    }

    public record FactoryPanelFilterItemSettings(
            boolean renderInShaderShadows,
            boolean mainLodEnabled,
            int midDistance,
            int farDistance,
            int midPercent,
            int farPercent
    ) {
        /**
         * Shadows true and LOD false, the exact-mode values. The distances 24 and 48 and the
         * percents 50 and 20 equal the stored defaults.
         */
        private static final FactoryPanelFilterItemSettings DEFAULT =
                new FactoryPanelFilterItemSettings(true, false, 24, 48, 50, 20);
    }

    public record BeltItemRenderSettings(boolean enabled, int midDistance, int farLodDistance,
                                         int farDistance,
                                         boolean farStaticModelEnabled, int farStaticModelDistance,
                                         int midPercent, int farPercent, int fakeShadowDistance,
                                         boolean skipFakeShadowsWithShaders, int stackCopiesDistance,
                                         int shaderShadowDistance, int bodyShaderShadowDistance,
                                         boolean bodyShaderShadowCullingEnabled) {
        /**
         * enabled and bodyShaderShadowCullingEnabled are both false, the exact-mode results. The
         * other components repeat the spec defaults in constructor order.
         */
        private static final BeltItemRenderSettings DEFAULT =
                new BeltItemRenderSettings(false, 32, 48, 64, true, 28, 50, 20,
                        24, true, 12, 12, 16, false);
    }

    public record BeltBodyVboSettings(boolean enabled, int maxCacheMiB,
                                      double maxUploadMillisPerFrame) {
        private static final BeltBodyVboSettings DEFAULT =
                new BeltBodyVboSettings(true, 64, 2.0D);

        /**
         * Casts to long before multiplying. The default 64 MiB gives 67,108,864 bytes.
         */
        public long maxCacheBytes() {
            return (long) maxCacheMiB * 1024L * 1024L;
        }

        /**
         * Truncates toward zero. 2.0 ms gives 2,000,000 ns, and 0.25 gives 250,000.
         */
        public long maxUploadNanosPerFrame() {
            return (long) (maxUploadMillisPerFrame * 1_000_000D);
        }
    }

    public record KineticAudioSettings(int maxDistance, int farIntervalTicks) {
        private static final KineticAudioSettings DEFAULT = new KineticAudioSettings(48, 4);
    }

    public record SteamJetSettings(
            int maxPerTick,
            int nearDistance,
            int midDistance,
            int nearPercent,
            int midPercent,
            int farPercent,
            int soundDistance
    ) implements ParticleThrottle.Settings {
        /**
         * The seventh value, 96, is the sound distance. The first six follow the fan defaults.
         */
        private static final SteamJetSettings DEFAULT = new SteamJetSettings(96, 16, 32, 80, 50, 25, 96);
    }

    public record ChainConveyorRenderSettings(boolean enabled, boolean persistentWheelVbo,
            boolean directVertexWriter, boolean farSinglePlane, boolean behindCameraCulling,
            int maxRenderDistance, int shadowRenderDistance) {
        /**
         * farSinglePlane is false and both distances are Integer.MAX_VALUE, exactly what
         * refreshSettings produces in exact mode.
         */
        private static final ChainConveyorRenderSettings DEFAULT =
                new ChainConveyorRenderSettings(true, true, true, false, true, Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    public record DisplayBoardSettings(boolean enabled, boolean renderShaderShadows,
                                       boolean stableTextCache,
                                       boolean extendedVertexWriter,
                                       boolean completePanelOcclusion,
                                       boolean persistentCogVbo, boolean instancedCogDraw,
                                       int cogVboCacheMiB, int maxRenderDistance) {
        /**
         * The final 0 is the exact-mode distance, meaning no distance limit. Shadows are true for
         * the same reason.
         */
        private static final DisplayBoardSettings DEFAULT = new DisplayBoardSettings(true, true,
                true, true, true, true, true, 16, 0);
        /**
         * Casts to long before multiplying. The default 16 gives 16,777,216 bytes.
         */
        public long cogVboCacheBytes() {
            return (long) cogVboCacheMiB * 1024L * 1024L;
        }
    }
}
