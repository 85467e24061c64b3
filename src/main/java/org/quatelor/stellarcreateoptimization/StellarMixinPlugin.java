/*
 * Chooses, during Mixin startup, which of the mod's mixins are applied, by inspecting the loaded
 * mod list and the bytecode of the classes those mixins patch. onLoad runs first. It looks up mod
 * files by id and reads selected classes with ASM, either from a mod jar or through the Mixin
 * bytecode provider. It checks for expected members and instruction patterns, then records each
 * verdict in instance flags, a diagnostics enum and a set of permitted aeronautics mixin names.
 * shouldApplyMixin later maps each mixin class name onto one of those verdicts and applies names
 * that match no rule. Probes inside try blocks log a warning and leave their feature off when
 * inspection throws.
 */
package org.quatelor.stellarcreateoptimization;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.LoadingModList;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;

import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.mixin.injection.selectors.TargetSelector;
import org.spongepowered.asm.service.MixinService;
import org.quatelor.stellarcreateoptimization.client.belt.BeltRenderPath;
import org.quatelor.stellarcreateoptimization.client.colorwheel.ColorwheelDiagnostics;
import org.quatelor.stellarcreateoptimization.compat.DieselBasinRenderSelector;
import org.quatelor.stellarcreateoptimization.compat.aeronautics.AeronauticsPartRenderProbe;
import org.quatelor.stellarcreateoptimization.compat.aeronautics.AeronauticsRenderProbe;
import org.quatelor.stellarcreateoptimization.compat.aeronautics.ContraptionRenderProbe;

/**
 * Only onLoad and shouldApplyMixin carry logic. The refmap, extra-mixin and apply hooks return
 * null or do nothing, so the mixin config's own refmap and mixin list stay in force.
 */
public final class StellarMixinPlugin implements IMixinConfigPlugin {
    /**
     * Ends with a dot, so appending a simple class name gives the dotted name that
     * readClass(String) takes. Where a JVM internal name or descriptor is needed, the code swaps
     * dots for slashes, as in the return descriptor built for getBeltHandlerHelper.
     */
    private static final String FLUID_GUN_PACKAGE = "com.yision.fluidlogistics.content.equipment.mechanicalFluidGun.";
    private static final String FLUID_GUN_TARGET_INDEX = FLUID_GUN_PACKAGE + "MechanicalFluidGunTargetIndex";
    private static final String FLUID_GUN_BELT_DISPATCHER = FLUID_GUN_PACKAGE + "MechanicalFluidGunBeltDispatcher";
    private static final String FLUID_GUN_BELT_HANDLER = FLUID_GUN_PACKAGE + "MechanicalFluidGunBeltHandler";
    private static final String FLUID_GUN_BLOCK_ENTITY = FLUID_GUN_PACKAGE + "MechanicalFluidGunBlockEntity";
    private static final String FLUID_GUN_TARGET_CONFIG = FLUID_GUN_PACKAGE + "MechanicalFluidGunTargetConfig";
    private static final String FLUID_TANK_BLOCK_ENTITY =
            "com.simibubi.create.content.fluids.tank.FluidTankBlockEntity";
    /**
     * Used twice: to find getGunsTargeting on the target index, and to confirm that the belt
     * dispatcher's gunsAt calls it. Both checks therefore look for the identical (LevelAccessor,
     * BlockPos) to List signature.
     */
    private static final String GET_GUNS_TARGETING_DESCRIPTOR =
            "(Lnet/minecraft/world/level/LevelAccessor;Lnet/minecraft/core/BlockPos;)Ljava/util/List;";
    private static final String GUNS_AT_DESCRIPTOR =
            "(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;)Ljava/util/List;";
    /**
     * Shared by the legacy scan probe, which looks for findProcessingAt on the belt handler, and
     * by the structure check, which requires a public static getBeltProcessingAt with this
     * signature on the block entity.
     */
    private static final String FIND_PROCESSING_AT_DESCRIPTOR =
            "(Lnet/minecraft/world/level/Level;Lnet/minecraft/core/BlockPos;)"
                    + "Lcom/simibubi/create/content/kinetics/belt/behaviour/BeltProcessingBehaviour;";
    /**
     * Two BlockPos arguments returning an Iterable. probeFluidGunLookup matches it with a null
     * method name, so any call on BlockPos with this shape counts.
     */
    private static final String BETWEEN_CLOSED_DESCRIPTOR =
            "(Lnet/minecraft/core/BlockPos;Lnet/minecraft/core/BlockPos;)Ljava/lang/Iterable;";
    /**
     * Both the fluid gun and the fluid tank structure checks require a concrete instance read
     * method with this (CompoundTag, HolderLookup.Provider, boolean) signature.
     */
    private static final String READ_DESCRIPTOR =
            "(Lnet/minecraft/nbt/CompoundTag;Lnet/minecraft/core/HolderLookup$Provider;Z)V";
    /**
     * shouldApplyMixin matches these sets by exact fully qualified name. A mixin moved or renamed
     * without updating its set no longer hits its rule. Unless a later suffix check catches it, it
     * falls through to the final return true and is applied unconditionally.
     */
    private static final Set<String> COLORWHEEL_PATCHER_MIXINS = Set.of(
            "org.quatelor.stellarcreateoptimization.mixin.client.colorwheel.ColorwheelPatcherMixin"
    );
    private static final Set<String> SAW_BLADE_VISUAL_MIXINS = Set.of(
            "org.quatelor.stellarcreateoptimization.mixin.client.saw.SawBladeVisualOwnershipMixin",
            "org.quatelor.stellarcreateoptimization.mixin.client.saw.SawVisualBladeMixin",
            "org.quatelor.stellarcreateoptimization.mixin.client.saw.SawRendererVisualMixin"
    );
    private static final Set<String> COLORWHEEL_LEGACY_DIAGNOSTIC_MIXINS = Set.of(
            "org.quatelor.stellarcreateoptimization.mixin.client.colorwheel.ColorwheelLegacyProgramDiagnosticsMixin",
            "org.quatelor.stellarcreateoptimization.mixin.client.colorwheel.ColorwheelLegacyFramebufferDiagnosticsMixin"
    );
    private static final Set<String> COLORWHEEL_MODERN_DIAGNOSTIC_MIXINS = Set.of(
            "org.quatelor.stellarcreateoptimization.mixin.client.colorwheel.ColorwheelProgramDiagnosticsMixin",
            "org.quatelor.stellarcreateoptimization.mixin.client.colorwheel.ColorwheelFramebufferDiagnosticsMixin",
            "org.quatelor.stellarcreateoptimization.mixin.client.colorwheel.ColorwheelIndirectDiagnosticsMixin",
            "org.quatelor.stellarcreateoptimization.mixin.client.colorwheel.ColorwheelCrumblingDiagnosticsMixin"
    );
    private static final Set<String> BASIN_FLUID_MIXINS = Set.of(
            "org.quatelor.stellarcreateoptimization.mixin.client.basin.BasinRendererFluidMixin"
    );
    private static final Set<String> DIESEL_GENERATORS_BASIN_MIXINS = Set.of(
            "org.quatelor.stellarcreateoptimization.mixin.client.basin.BasinRendererDieselGeneratorsMixin"
    );
    private static final Set<String> BLAZE_BURNER_IRIS_MIXINS = Set.of(
            "org.quatelor.stellarcreateoptimization.mixin.client.blazeburner.BlazeBurnerRendererMixin",
            "org.quatelor.stellarcreateoptimization.mixin.client.blazeburner."
                    + "BlockEntityRenderDispatcherBlazeBurnerMixin",
            "org.quatelor.stellarcreateoptimization.mixin.client.blazeburner."
                    + "ShadeSeparatingSuperByteBufferBlazeBurnerMixin",
            "org.quatelor.stellarcreateoptimization.mixin.client.frogport.FrogportRendererMixin",
            "org.quatelor.stellarcreateoptimization.mixin.client.frogport."
                    + "ShadeSeparatingSuperByteBufferFrogportMixin"
    );
    private static final Set<String> DISPLAY_BOARD_IRIS_MIXINS = Set.of(
            "org.quatelor.stellarcreateoptimization.mixin.client.displayboard."
                    + "ShadeSeparatingSuperByteBufferDisplayBoardMixin"
    );
    private static final Set<String> MECHANICAL_ARM_IRIS_MIXINS = Set.of(
            "org.quatelor.stellarcreateoptimization.mixin.client.mechanicalarm."
                    + "ShadeSeparatingSuperByteBufferMechanicalArmMixin"
    );
    private static final Set<String> STEAM_ENGINE_IRIS_MIXINS = Set.of(
            "org.quatelor.stellarcreateoptimization.mixin.client.steamengine.SteamEngineRendererMixin",
            "org.quatelor.stellarcreateoptimization.mixin.client.steamengine."
                    + "ShadeSeparatingSuperByteBufferSteamEngineMixin"
    );
    private static final Set<String> CHAIN_CONVEYOR_IRIS_MIXINS = Set.of(
            "org.quatelor.stellarcreateoptimization.mixin.client.chainconveyor."
                    + "ShadeSeparatingSuperByteBufferChainConveyorMixin"
    );
    private static final Set<String> CHUTE_IRIS_MIXINS = Set.of(
            "org.quatelor.stellarcreateoptimization.mixin.client.chute.ItemRendererChuteInstanceMixin",
            "org.quatelor.stellarcreateoptimization.mixin.client.depot.DepotRendererMixin"
    );
    /**
     * Gated on rigidInstanceCoreClient, which needs only the iris pipeline probe. These stay
     * active when irisflw, or a missing sodium mod file, turns off the persistent VBO sets below.
     */
    private static final Set<String> RIGID_INSTANCE_CORE_MIXINS = Set.of(
            "org.quatelor.stellarcreateoptimization.mixin.client.waterwheel.IrisFullyBufferedVboMixin",
            "org.quatelor.stellarcreateoptimization.mixin.client.shaft."
                    + "IrisShaderCreatorShaftMixin",
            "org.quatelor.stellarcreateoptimization.mixin.client.accessor."
                    + "IrisRenderingPipelineAccessor",
            "org.quatelor.stellarcreateoptimization.mixin.client.accessor."
                    + "VertexBufferShaftAccessor"
    );
    private static final Set<String> PERSISTENT_VBO_SHARED_MIXINS = Set.of(
            "org.quatelor.stellarcreateoptimization.mixin.client.belt."
                    + "BufferSourceBeltBodyVboMixin",
            "org.quatelor.stellarcreateoptimization.mixin.client.belt."
                    + "RenderTypeBeltBodyVboMixin",
            "org.quatelor.stellarcreateoptimization.mixin.client.belt.FunnelRendererMixin",
            "org.quatelor.stellarcreateoptimization.mixin.client.belt.FlapStuffsMixin"
    );
    private static final Set<String> KINETIC_VBO_MIXINS = Set.of(
            "org.quatelor.stellarcreateoptimization.mixin.client.saw.SawRendererVboMixin",
            "org.quatelor.stellarcreateoptimization.mixin.client.spout.SpoutRendererVboMixin",
            "org.quatelor.stellarcreateoptimization.mixin.client.deployer.DeployerRendererVboMixin",
            "org.quatelor.stellarcreateoptimization.mixin.client.kinetic."
                    + "BufferBuilderPersistentKineticMixin",
            "org.quatelor.stellarcreateoptimization.mixin.client.cogwheel."
                    + "BracketedKineticBlockEntityRendererMixin",
            "org.quatelor.stellarcreateoptimization.mixin.client.cogwheel."
                    + "KineticBlockEntityRendererCogwheelMixin",
            "org.quatelor.stellarcreateoptimization.mixin.client.waterwheel."
                    + "KineticBlockEntityRendererVboMixin",
            "org.quatelor.stellarcreateoptimization.mixin.client.waterwheel."
                    + "ShadeSeparatingSuperByteBufferKineticVboMixin",
            "org.quatelor.stellarcreateoptimization.mixin.client.kineticmachine."
                    + "MechanicalMixerRendererVboMixin",
            "org.quatelor.stellarcreateoptimization.mixin.client.kineticmachine."
                    + "MechanicalPressRendererVboMixin",
            "org.quatelor.stellarcreateoptimization.mixin.client.kineticmachine."
                    + "MechanicalCrafterRendererVboMixin"
    );
    /**
     * This set and the next one read the same createBetterFpsBufferClient flag, so they always
     * switch on or off together.
     */
    private static final Set<String> CREATE_BETTER_FPS_WATER_WHEEL_MIXINS = Set.of(
            "org.quatelor.stellarcreateoptimization.mixin.client.waterwheel."
                    + "CreateBetterFpsWaterWheelMixin"
    );
    private static final Set<String> CREATE_BETTER_FPS_BUFFER_MIXINS = Set.of(
            "org.quatelor.stellarcreateoptimization.mixin.client.compat.createbetterfps."
                    + "CreateBetterFpsSodiumByteBufferMixin"
    );
    private static final Set<String> CATNIP_BELT_BUFFER_MIXINS = Set.of(
            "org.quatelor.stellarcreateoptimization.mixin.client.belt."
                    + "ShadeSeparatingSuperByteBufferBeltMixin"
    );
    /**
     * Tied to fluidLogisticsLegacyScan, which is not ANDed with the client check, so these can
     * apply on a dedicated server as well.
     */
    private static final Set<String> FLUID_LOGISTICS_MIXINS = Set.of(
            "org.quatelor.stellarcreateoptimization.mixin.accessor.ChunkMapFluidGunAccessor",
            "org.quatelor.stellarcreateoptimization.mixin.compat.fluidlogistics."
                    + "SmartBlockEntityFluidGunMixin",
            "org.quatelor.stellarcreateoptimization.mixin.compat.fluidlogistics."
                    + "MechanicalFluidGunBlockEntityMixin"
    );
    private static final Set<String> IMMERSIVE_OPTIMIZATION_CLIENT_MIXINS = Set.of(
            "org.quatelor.stellarcreateoptimization.mixin.client.compat.immersiveoptimization."
                    + "ImmersiveOptimizationClientLevelMixin"
    );
    private static final Set<String> EMF_CLIENT_MIXINS = Set.of(
            "org.quatelor.stellarcreateoptimization.mixin.client.compat.emf."
                    + "BlockEntityTypeEmfMixin"
    );

    /**
     * Verdict flags are written by onLoad and read by shouldApplyMixin, which Mixin calls after
     * onLoad. Each starts false, so a mixin whose rule reads a flag is skipped unless onLoad found
     * support.
     */
    private boolean colorwheelBackendClient;
    private boolean sawBladeVisualClient;
    private boolean colorwheelPatcherClient;
    /**
     * Starts as DISABLED and changes only when onLoad runs the diagnostics probe, so every
     * colorwheel diagnostic mixin is skipped by default.
     */
    private ColorwheelDiagnosticApi colorwheelDiagnosticApi = ColorwheelDiagnosticApi.DISABLED;
    private boolean basinFluidClient;
    private boolean dieselGeneratorsBasinClient;
    private boolean blazeBurnerIrisClient;
    private boolean displayBoardIrisClient;
    private boolean rigidInstanceCoreClient;
    private boolean persistentVboSharedClient;
    private boolean kineticVboClient;
    private boolean irisBufferBuilderMetadataClient;
    private boolean copycatCogRendererClient;
    private boolean copycatModelKeysClient;
    private boolean createBetterFpsBufferClient;
    private boolean catnipBeltBufferClient;
    /**
     * Static and volatile, unlike the other flags, because code outside the plugin reads it
     * through usesLegacyFluidGunScan. Volatile makes the value written during onLoad visible to
     * whichever thread reads it later.
     */
    private static volatile boolean fluidLogisticsLegacyScan;
    private boolean fluidTankControllerCache;
    private boolean sodiumWorldRendererClient;
    private boolean flapDisplayTickClient;
    private boolean immersiveOptimizationClient;
    private boolean emfClient;
    private boolean lithiumPresent;
    private boolean jetRudderNormalsClient;
    private boolean sableSectionCullingClient;
    private boolean contraptionBulkClient;
    /**
     * Full class names of aeronautics part mixins whose renderer probe passed. It is empty by
     * default, so the RendererVboMixin rule rejects every such mixin unless probeAeronauticsParts
     * ran.
     */
    private Set<String> aeronauticsPartMixins = Set.of();

    /**
     * Computes every verdict in one pass, and several flags read earlier ones, so order matters.
     * sawBladeVisualClient reads colorwheelBackendClient; blazeBurnerIrisClient and
     * kineticVboClient copy persistentVboSharedClient; irisBufferBuilderMetadataClient reads
     * kineticVboClient; and the aeronautics probe needs that last flag. An assignment moved above
     * the flag it reads would see false and quietly switch its feature off.
     */
    @Override
    public void onLoad(String mixinPackage) {
        LoadingModList mods = LoadingModList.get();
        // Client rendering flags are ANDed with this. lithiumPresent, the fluid gun verdict and
        // the fluid tank cache are decided on both sides.
        boolean client = FMLEnvironment.dist == Dist.CLIENT;
        ModFileInfo irisMod = mods.getModFileById("iris");
        ModFileInfo sodiumMod = mods.getModFileById("sodium");
        // The iris mod file's presence is enough here. The stricter bytecode probes that follow
        // each take this as a prerequisite.
        boolean irisClient = client && irisMod != null;
        sodiumWorldRendererClient = client && supportsSodiumWorldRenderer(sodiumMod);
        boolean irisRigidInstancePipeline =
                irisClient && supportsIrisRigidInstancePipeline(irisMod);
        colorwheelBackendClient =
                irisClient && supportsColorwheelBackend(mods.getModFileById("colorwheel"));
        // Needs both the backend check and the saw blade check. The flag it builds on is already
        // false without the iris mod file or a matching backend, and && then skips the saw blade
        // probe.
        sawBladeVisualClient =
                colorwheelBackendClient
                        && supportsColorwheelSawBlade(mods.getModFileById("colorwheel"));
        // The diagnostics probe is skipped unless the static ColorwheelDiagnostics.ENABLED switch
        // is on, which leaves colorwheelDiagnosticApi at DISABLED.
        if (irisClient && ColorwheelDiagnostics.ENABLED) {
            colorwheelDiagnosticApi = probeColorwheelDiagnostics(mods.getModFileById("colorwheel"));
        }
        colorwheelPatcherClient =
                irisClient && supportsColorwheelPatcher(mods.getModFileById("colorwheel_patcher"));
        // Decided by the sodium mod file's presence alone; unlike most flags, no bytecode check is
        // involved.
        basinFluidClient = client && sodiumMod != null;
        dieselGeneratorsBasinClient =
                client
                        && supportsDieselBasinRendering(
                                mods.getModFileById("createdieselgenerators"));
        // Registers DieselBasinRenderSelector as a Mixin target selector under the stellar
        // namespace. It happens only when the diesel basin probe passed, which is also the only
        // case in which shouldApplyMixin allows the diesel basin mixin.
        if (dieselGeneratorsBasinClient) {
            TargetSelector.register(DieselBasinRenderSelector.class, "stellar");
        }
        boolean irisFlywheel = client && mods.getModFileById("irisflw") != null;
        // Needs the createbetterfps, sodium and iris mod files all present on the client. This
        // result and irisFlywheel feed BeltRenderPath.select.
        boolean createBetterFps =
                client
                        && mods.getModFileById("createbetterfps") != null
                        && sodiumMod != null
                        && irisMod != null;
        BeltRenderPath beltRenderPath = BeltRenderPath.select(irisFlywheel, createBetterFps);
        // Example: a client with iris, sodium and irisflw and a matching iris pipeline gets false
        // here. The blaze burner, kinetic VBO, mechanical arm, steam engine, chain conveyor and
        // chute mixins are then skipped. displayBoardIrisClient and rigidInstanceCoreClient stay
        // true because they depend only on the pipeline probe.
        persistentVboSharedClient = client && sodiumMod != null && irisRigidInstancePipeline && !irisFlywheel;
        blazeBurnerIrisClient = persistentVboSharedClient;
        displayBoardIrisClient = irisRigidInstancePipeline;
        rigidInstanceCoreClient = irisRigidInstancePipeline;
        kineticVboClient = persistentVboSharedClient;
        // The aeronautics part probe below runs only when this passes. The copycat cog renderer
        // needs kineticVboClient but not these metadata fields.
        irisBufferBuilderMetadataClient = kineticVboClient
                && supportsIrisBufferBuilderMetadata(irisMod);
        copycatCogRendererClient = kineticVboClient
                && supportsCopycatCogRenderer(mods.getModFileById("copycats"));
        // Model key reuse depends only on the client side and its own copycats probe, not on any
        // VBO flag.
        copycatModelKeysClient = client
                && supportsCopycatModelKeys(mods.getModFileById("copycats"));
        flapDisplayTickClient = client
                && supportsFlapDisplayTick(mods.getModFileById("create"));
        jetRudderNormalsClient = client
                && supportsJetRudder(mods.getModFileById("synaxis"));
        // When this is false, aeronauticsPartMixins stays empty and every aeronautics part mixin
        // is rejected.
        if (irisBufferBuilderMetadataClient) {
            aeronauticsPartMixins = probeAeronauticsParts(mods);
        }
        sableSectionCullingClient = client
                && supportsSableSectionCulling(mods.getModFileById("sable"));
        // Because of &&, the contraption probe runs only when persistentVboSharedClient is true;
        // otherwise nothing is read or logged.
        contraptionBulkClient = persistentVboSharedClient
                && supportsContraptionBulkWriter(mods);
        // Not ANDed with the client check here, unlike the catnip path on the next line; the value
        // comes straight from BeltRenderPath.select.
        createBetterFpsBufferClient = beltRenderPath == BeltRenderPath.CREATE_BETTER_FPS;
        catnipBeltBufferClient = client && beltRenderPath == BeltRenderPath.CATNIP;
        boolean fluidLogisticsPresent = mods.getModFileById("fluidlogistics") != null;
        // probeFluidGunLookup returns ABSENT without reading any class when the fluidlogistics mod
        // file is missing.
        FluidGunLookup fluidGunLookup = probeFluidGunLookup(fluidLogisticsPresent);
        // Example: the lookup is LEGACY_SCAN but the block entity lacks setTargets.
        // supportsLegacyFluidGunMixins fails, the flag is false, and the warning below fires
        // because the mod is present.
        fluidLogisticsLegacyScan =
                fluidGunLookup == FluidGunLookup.LEGACY_SCAN && supportsLegacyFluidGunMixins();
        // Probed with no mod presence check. If the fluid tank class cannot be read, readClass
        // returns null and the cache mixin stays off.
        fluidTankControllerCache = supportsFluidTankControllerCache();
        // NATIVE_INDEX logs at info. Any other outcome with the mod present and the legacy flag
        // false, whether UNKNOWN or a failed structure check, logs a warning.
        if (fluidGunLookup == FluidGunLookup.NATIVE_INDEX) {
            StellarCreateOptimization.LOGGER.info(
                    "[StellarCreateOptimization] FluidLogistics already indexes mechanical fluid gun targets; "
                            + "the compatibility index is disabled"
            );
        } else if (fluidLogisticsPresent && !fluidLogisticsLegacyScan) {
            StellarCreateOptimization.LOGGER.warn(
                    "[StellarCreateOptimization] Unknown FluidLogistics mechanical fluid gun lookup; "
                            + "the compatibility index is disabled"
            );
        }
        immersiveOptimizationClient =
                client && mods.getModFileById("immersive_optimization") != null;
        emfClient = client && mods.getModFileById("entity_model_features") != null;
        // Read in shouldApplyMixin to apply LevelChunkBoundTickingShaftMixin only when the lithium
        // mod file is absent.
        lithiumPresent = mods.getModFileById("lithium") != null;
    }

    /**
     * Returning null keeps the refmap named in the mixin config.
     */
    @Override
    public @Nullable String getRefMapperConfig() {
        return null;
    }

    /**
     * Rules are tested top to bottom and the first match decides, so a broad test placed earlier
     * would shadow a narrower one. Most rules only read values set in onLoad. The long chain
     * conveyor, immersive optimization and EMF rules also read the target class's bytecode on each
     * call.
     */
    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // These four names do not end in RendererVboMixin, so they never reach the prefix branch
        // below even though they share its package.
        if (mixinClassName.endsWith(".aeronautics.JetRudderRendererMixin")) {
            return jetRudderNormalsClient;
        }
        if (mixinClassName.endsWith(".aeronautics.SableBlockEntitySectionCullingMixin")) {
            return sableSectionCullingClient;
        }
        if (mixinClassName.endsWith(".aeronautics.ContraptionEntityRendererMixin")
                || mixinClassName.endsWith(
                        ".aeronautics.ShadeSeparatingSuperByteBufferContraptionMixin")) {
            return contraptionBulkClient;
        }
        // Example: a mixin named ...aeronautics.GyroscopeRendererVboMixin applies only if
        // probeAeronauticsPart added that exact name after its renderer passed. Any other name
        // with this prefix and suffix is rejected.
        if (mixinClassName.startsWith(
                "org.quatelor.stellarcreateoptimization.mixin.client.aeronautics.")
                && mixinClassName.endsWith("RendererVboMixin")) {
            return aeronauticsPartMixins.contains(mixinClassName);
        }
        // The legacy and modern diagnostic sets can never both apply, since
        // colorwheelDiagnosticApi holds a single value. The draw diagnostics mixin below applies
        // under either.
        if (COLORWHEEL_LEGACY_DIAGNOSTIC_MIXINS.contains(mixinClassName)) {
            return colorwheelDiagnosticApi == ColorwheelDiagnosticApi.LEGACY;
        }
        if (COLORWHEEL_MODERN_DIAGNOSTIC_MIXINS.contains(mixinClassName)) {
            return colorwheelDiagnosticApi == ColorwheelDiagnosticApi.MODERN;
        }
        if (mixinClassName.endsWith(".ColorwheelDrawDiagnosticsMixin")) {
            return colorwheelDiagnosticApi != ColorwheelDiagnosticApi.DISABLED;
        }
        if (BASIN_FLUID_MIXINS.contains(mixinClassName)) {
            return basinFluidClient;
        }
        if (DIESEL_GENERATORS_BASIN_MIXINS.contains(mixinClassName)) {
            return dieselGeneratorsBasinClient;
        }
        // The only rule that enables a mixin when a mod file is absent rather than present.
        if (mixinClassName.endsWith(".LevelChunkBoundTickingShaftMixin")) {
            return !lithiumPresent;
        }
        if (mixinClassName.endsWith(".SodiumWorldRendererMixin")) {
            return sodiumWorldRendererClient;
        }
        if (mixinClassName.endsWith(".FlapDisplaySectionClientMixin")) {
            return flapDisplayTickClient;
        }
        if (mixinClassName.endsWith(".ColorwheelBackendMixin")) {
            return colorwheelBackendClient;
        }
        if (SAW_BLADE_VISUAL_MIXINS.contains(mixinClassName)) {
            return sawBladeVisualClient;
        }
        if (mixinClassName.endsWith(".LongChainConveyorRendererMixin")) {
            // Decided here rather than from an onLoad flag. It needs the client, the c6c mod file,
            // and a renderSafe with this exact descriptor declared on the target class itself,
            // read through the Mixin bytecode provider.
            return FMLEnvironment.dist == Dist.CLIENT
                    && LoadingModList.get().getModFileById("c6c") != null
                    && hasMethod(
                            targetClassName,
                            "renderSafe",
                            "(Lcom/simibubi/create/content/kinetics/chainConveyor/ChainConveyorBlockEntity;"
                                    + "FLcom/mojang/blaze3d/vertex/PoseStack;"
                                    + "Lnet/minecraft/client/renderer/MultiBufferSource;II)V"
                    );
        }
        if (COLORWHEEL_PATCHER_MIXINS.contains(mixinClassName)) {
            return colorwheelPatcherClient;
        }
        if (BLAZE_BURNER_IRIS_MIXINS.contains(mixinClassName)) {
            return blazeBurnerIrisClient;
        }
        if (DISPLAY_BOARD_IRIS_MIXINS.contains(mixinClassName)) {
            return displayBoardIrisClient;
        }
        // The mechanical arm, steam engine, chain conveyor and chute sets all read
        // persistentVboSharedClient, so they switch together with the shared VBO set below.
        if (MECHANICAL_ARM_IRIS_MIXINS.contains(mixinClassName)) {
            return persistentVboSharedClient;
        }
        if (STEAM_ENGINE_IRIS_MIXINS.contains(mixinClassName)) {
            return persistentVboSharedClient;
        }
        if (CHAIN_CONVEYOR_IRIS_MIXINS.contains(mixinClassName)) {
            return persistentVboSharedClient;
        }
        if (CHUTE_IRIS_MIXINS.contains(mixinClassName)) {
            return persistentVboSharedClient;
        }
        if (RIGID_INSTANCE_CORE_MIXINS.contains(mixinClassName)) {
            return rigidInstanceCoreClient;
        }
        if (PERSISTENT_VBO_SHARED_MIXINS.contains(mixinClassName)) {
            return persistentVboSharedClient;
        }
        if (KINETIC_VBO_MIXINS.contains(mixinClassName)) {
            return kineticVboClient;
        }
        if (mixinClassName.endsWith(".IrisBufferBuilderMetadataAccessor")) {
            return irisBufferBuilderMetadataClient;
        }
        if (mixinClassName.endsWith(".CopycatCogWheelRendererMixin")) {
            return copycatCogRendererClient;
        }
        if (mixinClassName.endsWith(".KineticCopycatRendererModelKeyMixin")
                || mixinClassName.endsWith(".PartialModelStateHashMixin")) {
            return copycatModelKeysClient;
        }
        if (CREATE_BETTER_FPS_WATER_WHEEL_MIXINS.contains(mixinClassName)) {
            return createBetterFpsBufferClient;
        }
        if (CREATE_BETTER_FPS_BUFFER_MIXINS.contains(mixinClassName)) {
            return createBetterFpsBufferClient;
        }
        if (CATNIP_BELT_BUFFER_MIXINS.contains(mixinClassName)) {
            return catnipBeltBufferClient;
        }
        if (FLUID_LOGISTICS_MIXINS.contains(mixinClassName)) {
            return fluidLogisticsLegacyScan;
        }
        if (mixinClassName.endsWith(".FluidTankBlockEntityMixin")) {
            return fluidTankControllerCache;
        }
        // Applies only if the target declares shouldTick(Level, long) returning boolean. A target
        // without it, or one that cannot be read, skips the mixin even with the mod present.
        if (IMMERSIVE_OPTIMIZATION_CLIENT_MIXINS.contains(mixinClassName)) {
            return immersiveOptimizationClient
                    && hasMethod(targetClassName, "shouldTick", "(Lnet/minecraft/world/level/Level;J)Z");
        }
        // Note the negation: the mixin applies only when the target does not itself declare
        // toString(). An inherited toString does not count, because findMethod scans declared
        // methods only.
        if (EMF_CLIENT_MIXINS.contains(mixinClassName)) {
            return emfClient
                    && !hasMethod(targetClassName, "toString", "()Ljava/lang/String;");
        }
        // Any mixin name that no rule above matches is applied unconditionally.
        return true;
    }

    /**
     * Reads the class through the Mixin bytecode provider under the name Mixin passed in. An
     * unreadable class gives null and so false, and only methods declared on that class are seen.
     */
    private static boolean hasMethod(String className, String method, String descriptor) {
        ClassNode target = readClass(className);
        return target != null && findMethod(target, method, descriptor) != null;
    }

    /**
     * Supported only when all three methods exist with exactly these descriptors, each ending in a
     * MixinExtras LocalBooleanRef; access flags are not checked. A missing class file gives null
     * and falls to the unsupported warning. An I/O or linkage failure takes the catch branch with
     * its own warning.
     */
    private static boolean supportsSodiumWorldRenderer(@Nullable ModFileInfo sodiumMod) {
        if (sodiumMod == null) {
            return false;
        }
        try {
            ClassNode renderer = readClass(sodiumMod,
                    "net/caffeinemc/mods/sodium/client/render/SodiumWorldRenderer");
            if (renderer != null && findMethod(renderer, "renderBlockEntities",
                    "(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/RenderBuffers;"
                            + "Lit/unimi/dsi/fastutil/longs/Long2ObjectMap;"
                            + "Lnet/minecraft/client/Camera;FLcom/llamalad7/mixinextras/sugar/ref/"
                            + "LocalBooleanRef;)V") != null
                    && findMethod(renderer, "renderBlockEntities",
                    "(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/RenderBuffers;"
                            + "Lit/unimi/dsi/fastutil/longs/Long2ObjectMap;FLnet/minecraft/client/"
                            + "renderer/MultiBufferSource$BufferSource;DDDLnet/minecraft/client/"
                            + "renderer/blockentity/BlockEntityRenderDispatcher;Lnet/minecraft/"
                            + "client/player/LocalPlayer;Lcom/llamalad7/mixinextras/sugar/ref/"
                            + "LocalBooleanRef;)V") != null
                    && findMethod(renderer, "renderBlockEntity",
                    "(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/"
                            + "RenderBuffers;Lit/unimi/dsi/fastutil/longs/Long2ObjectMap;FLnet/"
                            + "minecraft/client/renderer/MultiBufferSource$BufferSource;DDD"
                            + "Lnet/minecraft/client/renderer/blockentity/BlockEntityRenderDispatcher;"
                            + "Lnet/minecraft/world/level/block/entity/BlockEntity;"
                            + "Lnet/minecraft/client/player/LocalPlayer;"
                            + "Lcom/llamalad7/mixinextras/sugar/ref/LocalBooleanRef;)V") != null) {
                return true;
            }
        } catch (Exception | LinkageError error) {
            StellarCreateOptimization.LOGGER.warn(
                    "Unable to inspect SodiumWorldRenderer; disabling Sodium world-renderer optimizations",
                    error
            );
            return false;
        }
        StellarCreateOptimization.LOGGER.warn(
                "Unsupported SodiumWorldRenderer signature; disabling Sodium world-renderer optimizations"
        );
        return false;
    }

    /**
     * Reads three iris classes straight from the jar. ShaderCreator.create must be public static
     * with a body. The pipeline needs an instance resolver field plus createShader and
     * createShadowShader of any access. The buffer source needs concrete instance getBuffer,
     * endBatch and endBatchWithType. The runs of Z are boolean parameters, so their count must
     * match exactly.
     */
    private static boolean supportsIrisRigidInstancePipeline(@Nullable ModFileInfo irisMod) {
        if (irisMod == null) {
            return false;
        }
        try {
            ClassNode shaderCreator = readClass(irisMod,
                    "net/irisshaders/iris/pipeline/programs/ShaderCreator");
            ClassNode renderingPipeline = readClass(irisMod,
                    "net/irisshaders/iris/pipeline/IrisRenderingPipeline");
            ClassNode fullyBufferedMultiBufferSource =
                    readClass(irisMod,
                            "net/irisshaders/batchedentityrendering/impl/FullyBufferedMultiBufferSource");
            if (shaderCreator != null
                    && renderingPipeline != null
                    && fullyBufferedMultiBufferSource != null
                    && isPublicStatic(findMethod(shaderCreator, "create",
                    "(Lnet/irisshaders/iris/pipeline/WorldRenderingPipeline;Ljava/lang/String;"
                            + "Lnet/irisshaders/iris/shaderpack/programs/ProgramSource;"
                            + "Lnet/irisshaders/iris/shaderpack/loading/ProgramId;"
                            + "Lnet/irisshaders/iris/gl/framebuffer/GlFramebuffer;"
                            + "Lnet/irisshaders/iris/gl/framebuffer/GlFramebuffer;"
                            + "Lnet/irisshaders/iris/gl/blending/AlphaTest;"
                            + "Lcom/mojang/blaze3d/vertex/VertexFormat;"
                            + "Lnet/irisshaders/iris/gl/state/ShaderAttributeInputs;"
                            + "Lnet/irisshaders/iris/uniforms/FrameUpdateNotifier;"
                            + "Lnet/irisshaders/iris/pipeline/IrisRenderingPipeline;"
                            + "Ljava/util/function/Supplier;Lnet/irisshaders/iris/gl/state/FogMode;"
                            + "ZZZZLnet/irisshaders/iris/uniforms/custom/CustomUniforms;"
                            + ")Lnet/irisshaders/iris/pipeline/programs/ExtendedShader;"))
                    && hasInstanceField(renderingPipeline, "resolver",
                    "Lnet/irisshaders/iris/shaderpack/programs/ProgramFallbackResolver;")
                    && findMethod(renderingPipeline, "createShader",
                    "(Ljava/lang/String;Lnet/irisshaders/iris/shaderpack/programs/ProgramSource;"
                            + "Lnet/irisshaders/iris/shaderpack/loading/ProgramId;"
                            + "Lnet/irisshaders/iris/gl/blending/AlphaTest;"
                            + "Lcom/mojang/blaze3d/vertex/VertexFormat;"
                            + "Lnet/irisshaders/iris/gl/state/FogMode;ZZZZZ"
                            + ")Lnet/minecraft/client/renderer/ShaderInstance;") != null
                    && findMethod(renderingPipeline, "createShadowShader",
                    "(Ljava/lang/String;Lnet/irisshaders/iris/shaderpack/programs/ProgramSource;"
                            + "Lnet/irisshaders/iris/shaderpack/loading/ProgramId;"
                            + "Lnet/irisshaders/iris/gl/blending/AlphaTest;"
                            + "Lcom/mojang/blaze3d/vertex/VertexFormat;ZZZZ"
                            + ")Lnet/minecraft/client/renderer/ShaderInstance;") != null
                    && isInstanceMethod(fullyBufferedMultiBufferSource, "getBuffer",
                    "(Lnet/minecraft/client/renderer/RenderType;)Lcom/mojang/blaze3d/vertex/VertexConsumer;")
                    && isInstanceMethod(fullyBufferedMultiBufferSource, "endBatch", "()V")
                    && isInstanceMethod(fullyBufferedMultiBufferSource, "endBatchWithType",
                    "(Lnet/irisshaders/batchedentityrendering/impl/TransparencyType;)V")) {
                return true;
            }
        } catch (Exception | LinkageError error) {
            StellarCreateOptimization.LOGGER.warn(
                    "Unable to inspect Iris instancing pipeline; disabling Iris persistent VBO optimizations",
                    error
            );
            return false;
        }
        StellarCreateOptimization.LOGGER.warn(
                "Unsupported Iris instancing pipeline; disabling Iris persistent VBO optimizations"
        );
        return false;
    }

    /**
     * Either overload satisfies the check: tick(boolean, RandomSource) or tick(boolean), both
     * returning int. Only their presence is tested, not their access.
     */
    private static boolean supportsFlapDisplayTick(@Nullable ModFileInfo createMod) {
        if (createMod == null) {
            return false;
        }
        try {
            ClassNode section = readClass(createMod,
                    "com/simibubi/create/content/trains/display/FlapDisplaySection");
            if (section != null && (findMethod(section, "tick",
                    "(ZLnet/minecraft/util/RandomSource;)I") != null
                    || findMethod(section, "tick", "(Z)I") != null)) {
                return true;
            }
        } catch (Exception | LinkageError error) {
            StellarCreateOptimization.LOGGER.warn(
                    "Unable to inspect FlapDisplaySection; disabling display-board tick optimization",
                    error
            );
            return false;
        }
        StellarCreateOptimization.LOGGER.warn(
                "Unsupported FlapDisplaySection.tick signature; disabling display-board tick optimization"
        );
        return false;
    }

    /**
     * Returns false until onLoad has run, then the stored verdict, which is the same flag that
     * gates the fluid gun mixins.
     */
    public static boolean usesLegacyFluidGunScan() {
        return fluidLogisticsLegacyScan;
    }

    /**
     * Exits early on the MixinExtras version. It then checks the copycats model classes member by
     * member, and the renderer's factory calls instruction by instruction. Every check must pass;
     * any mismatch logs a warning and keeps the original model lookups.
     */
    private static boolean supportsCopycatModelKeys(@Nullable ModFileInfo copycatsMod) {
        if (copycatsMod == null) {
            return false;
        }
        try {
            // The version must be exactly three dot-separated numbers, not below 0.5. Examples:
            // 0.4.1 fails the minor check, 0.5.0 and 1.0.0 pass, and 0.5.0-rc.1 fails the pattern.
            // parseInt runs only after the pattern matched, because || short-circuits, so it never
            // sees a malformed part.
            String mixinVersion = MixinExtrasBootstrap.getVersion();
            String[] mixinParts = mixinVersion.split("\\.");
            if (!mixinVersion.matches("[0-9]+\\.[0-9]+\\.[0-9]+")
                    || (Integer.parseInt(mixinParts[0]) == 0
                    && Integer.parseInt(mixinParts[1]) < 5)) {
                StellarCreateOptimization.LOGGER.warn(
                        "Copycats model-key reuse requires stable MixinExtras 0.5.0+; retaining original model lookups"
                );
                return false;
            }

            String base = "com/copycatsplus/copycats/";
            String kinetic = base + "foundation/copycat/model/kinetic/";
            String partialInterface = "L" + kinetic + "ICopycatPartialModel;";
            String stateDescriptor = "L" + kinetic + "PartialModelState;";
            String blockStateDescriptor = "Lnet/minecraft/world/level/block/state/BlockState;";
            String propertiesDescriptor =
                    "[Lnet/minecraft/world/level/block/state/properties/Property;";
            String injectedKeyName = kinetic + "KineticCopycatRenderData";
            ClassNode renderer = readClass(copycatsMod, kinetic + "KineticCopycatRenderer");
            ClassNode key = readClass(copycatsMod, injectedKeyName);
            ClassNode state = readClass(copycatsMod, kinetic + "PartialModelState");
            ClassNode models = readClass(copycatsMod, base + "CCCopycatPartialModels");
            // The key class must be a record extending java.lang.Record with exactly three
            // components, in the order partialModel, state, material, with these descriptors, plus
            // a public canonical constructor. The state class needs a public static fromBlockState
            // and a hashCode whose body is only Objects.hashCode of backingMap. The models class
            // must be an enum with a public instance getProperties.
            boolean rendererDispatch = renderer != null
                    && key != null
                    && state != null
                    && models != null
                    && (key.access & Opcodes.ACC_RECORD) != 0
                    && "java/lang/Record".equals(key.superName)
                    && key.recordComponents != null
                    && key.recordComponents.size() == 3
                    && key.recordComponents.get(0).name.equals("partialModel")
                    && key.recordComponents.get(0).descriptor.equals(partialInterface)
                    && key.recordComponents.get(1).name.equals("state")
                    && key.recordComponents.get(1).descriptor.equals(stateDescriptor)
                    && key.recordComponents.get(2).name.equals("material")
                    && key.recordComponents.get(2).descriptor.equals(blockStateDescriptor)
                    && isPublicInstance(findMethod(key, "<init>",
                    "(" + partialInterface + stateDescriptor + blockStateDescriptor + ")V"))
                    && supportsCopycatKeyFactories(key, kinetic)
                    && isPublicStatic(findMethod(state, "fromBlockState",
                    "(" + blockStateDescriptor + propertiesDescriptor + ")"
                            + stateDescriptor))
                    && isPublicInstance(findMethod(state, "hashCode", "()I"))
                    && matchesCopycatInstructions(
                    findMethod(state, "hashCode", "()I"),
                    new VarInsnNode(Opcodes.ALOAD, 0),
                    new FieldInsnNode(Opcodes.GETFIELD, state.name, "backingMap", "Ljava/util/Map;"),
                    new MethodInsnNode(Opcodes.INVOKESTATIC, "java/util/Objects", "hashCode",
                            "(Ljava/lang/Object;)I", false),
                    new InsnNode(Opcodes.IRETURN)
            )
                    && (models.access & Opcodes.ACC_ENUM) != 0
                    && isPublicInstance(findMethod(models, "getProperties", "()" + propertiesDescriptor));
            if (rendererDispatch) {
                // Each of the three constants must be a public static enum field typed as the
                // models enum itself. &= keeps the first failure, so a later passing constant
                // cannot turn the result back to true.
                for (String field : List.of("SHAFT", "COGWHEEL", "LARGE_COGWHEEL")) {
                    int access = Opcodes.ACC_PUBLIC
                            | Opcodes.ACC_STATIC
                            | Opcodes.ACC_ENUM;
                    rendererDispatch &= models.fields.stream().anyMatch(candidate ->
                            candidate.name.equals(field)
                                    && candidate.desc.equals("L" + models.name + ";")
                                    && (candidate.access & access) == access);
                }
                // Two renderer entry points are checked. The strings leave out the leading L,
                // which is added below, and the second carries a trailing String parameter. The
                // parameter lists therefore come out as (partialModel, ICopycatBlockEntity) and
                // (partialModel, IMultiStateCopycatBlockEntity, String).
                for (String entityDescriptor : List.of(
                        base + "foundation/copycat/ICopycatBlockEntity;",
                        base + "foundation/copycat/multistate/IMultiStateCopycatBlockEntity;"
                                + "Ljava/lang/String;")) {
                    String parameters = "(" + partialInterface + "L" + entityDescriptor + ")";
                    String factory = parameters + "L" + injectedKeyName + ";";
                    MethodNode getRenderedBuffer = findMethod(renderer, "getRenderedBuffer",
                            parameters + "Lnet/createmod/catnip/render/SuperByteBuffer;");
                    // Counts static calls to the key's of factory inside getRenderedBuffer. If
                    // getRenderedBuffer is missing or not public static, the count stays 0. Zero
                    // or two calls both fail the check, which demands exactly one.
                    int constructions = 0;
                    if (isPublicStatic(getRenderedBuffer)) {
                        for (AbstractInsnNode instruction : getRenderedBuffer.instructions) {
                            if (instruction instanceof MethodInsnNode methodCall
                                    && methodCall.getOpcode() == Opcodes.INVOKESTATIC
                                    && methodCall.owner.equals(injectedKeyName)
                                    && methodCall.name.equals("of")
                                    && methodCall.desc.equals(factory)) {
                                constructions++;
                            }
                        }
                    }
                    // Besides the single call, the key must expose the same factory as a public
                    // static method; either failing turns rendererDispatch false for good.
                    rendererDispatch &= constructions == 1
                            && isPublicStatic(findMethod(key, "of", factory));
                }
            }
            if (rendererDispatch) {
                StellarCreateOptimization.LOGGER.info("Copycats model-key reuse enabled");
                return true;
            }
        } catch (Exception | LinkageError error) {
            StellarCreateOptimization.LOGGER.warn(
                    "Unable to inspect Copycats model-key API; retaining original model lookups",
                    error
            );
            return false;
        }
        StellarCreateOptimization.LOGGER.warn(
                "Unsupported Copycats model-key API; retaining original model lookups"
        );
        return false;
    }
    /**
     * Checks three of overloads on the key by exact bytecode. Because all three are static, slot 0
     * is the partial model and slot 1 the block entity. Slot 2 holds the material or the String
     * name, which is why the expected ALOAD and ASTORE slots run from 0 to 3. The shared
     * three-argument factory must be private and static; a public or instance variant fails.
     */
    private static boolean supportsCopycatKeyFactories(ClassNode key, String kinetic) {
        String base = "com/copycatsplus/copycats/";
        String copycat = base + "foundation/copycat/";
        String singleCopycat = copycat + "ICopycatBlockEntity";
        String multiCopycat = copycat + "multistate/IMultiStateCopycatBlockEntity";
        String materialStorage = copycat + "multistate/MaterialItemStorage";
        String partialModel = kinetic + "ICopycatPartialModel";
        String state = kinetic + "PartialModelState";
        String blockState = "Lnet/minecraft/world/level/block/state/BlockState;";
        String properties = "[Lnet/minecraft/world/level/block/state/properties/Property;";
        String singleArguments = "(L" + partialModel + ";L" + singleCopycat + ";)";
        String multiArguments = "(L" + partialModel + ";L" + multiCopycat + ";Ljava/lang/String;)";
        String sharedFactory = "(L" + partialModel + ";L" + singleCopycat + ";" + blockState + ")L"
                + key.name + ";";
        MethodNode factory = findMethod(key, "of", sharedFactory);
        // The single-entity overload must put getMaterial into slot 2 and forward. The multi-state
        // overload must put the named material item's material into slot 3 and forward. The shared
        // factory must build the record from the partial model,
        // fromBlockState(entity.getBlockState(), partialModel.getProperties()) and the material.
        return factory != null
                && (factory.access & (Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC))
                == (Opcodes.ACC_PRIVATE | Opcodes.ACC_STATIC)
                && matchesCopycatInstructions(
                findMethod(key, "of", singleArguments + "L" + key.name + ";"),
                new VarInsnNode(Opcodes.ALOAD, 1),
                new MethodInsnNode(Opcodes.INVOKEINTERFACE, singleCopycat, "getMaterial",
                        "()" + blockState, true),
                new VarInsnNode(Opcodes.ASTORE, 2),
                new VarInsnNode(Opcodes.ALOAD, 0),
                new VarInsnNode(Opcodes.ALOAD, 1),
                new VarInsnNode(Opcodes.ALOAD, 2),
                new MethodInsnNode(Opcodes.INVOKESTATIC, key.name, "of", sharedFactory, false),
                new InsnNode(Opcodes.ARETURN)
        )
                && matchesCopycatInstructions(
                findMethod(key, "of", multiArguments + "L" + key.name + ";"),
                new VarInsnNode(Opcodes.ALOAD, 1),
                new MethodInsnNode(Opcodes.INVOKEINTERFACE, multiCopycat,
                        "getMaterialItemStorage", "()L" + materialStorage + ";", true),
                new VarInsnNode(Opcodes.ALOAD, 2),
                new MethodInsnNode(Opcodes.INVOKEVIRTUAL, materialStorage, "getMaterialItem",
                        "(Ljava/lang/String;)L" + materialStorage + "$MaterialItem;", false),
                new MethodInsnNode(Opcodes.INVOKEVIRTUAL, materialStorage + "$MaterialItem",
                        "material", "()" + blockState, false),
                new VarInsnNode(Opcodes.ASTORE, 3),
                new VarInsnNode(Opcodes.ALOAD, 0),
                new VarInsnNode(Opcodes.ALOAD, 1),
                new VarInsnNode(Opcodes.ALOAD, 3),
                new MethodInsnNode(Opcodes.INVOKESTATIC, key.name, "of", sharedFactory, false),
                new InsnNode(Opcodes.ARETURN)
        )
                && matchesCopycatInstructions(
                factory,
                new TypeInsnNode(Opcodes.NEW, key.name),
                new InsnNode(Opcodes.DUP),
                new VarInsnNode(Opcodes.ALOAD, 0),
                new VarInsnNode(Opcodes.ALOAD, 1),
                new MethodInsnNode(Opcodes.INVOKEINTERFACE, singleCopycat, "getBlockState",
                        "()" + blockState, true),
                new VarInsnNode(Opcodes.ALOAD, 0),
                new MethodInsnNode(Opcodes.INVOKEINTERFACE, partialModel, "getProperties",
                        "()" + properties, true),
                new MethodInsnNode(Opcodes.INVOKESTATIC, state, "fromBlockState",
                        "(" + blockState + properties + ")L" + state + ";", false),
                new VarInsnNode(Opcodes.ALOAD, 2),
                new MethodInsnNode(Opcodes.INVOKESPECIAL, key.name, "<init>",
                        "(L" + partialModel + ";L" + state + ";" + blockState + ")V", false),
                new InsnNode(Opcodes.ARETURN)
        );
    }

    /**
     * Compares a method body with an exact instruction list. Entries with a negative opcode, which
     * ASM uses for labels, line numbers and frames, are skipped. A null method or any try/catch
     * block fails. So does a real instruction of another node kind, such as a jump or constant
     * load, because only variable, method, type, field and plain instructions are compared.
     */
    private static boolean matchesCopycatInstructions(
            @Nullable MethodNode method,
            AbstractInsnNode... expected
    ) {
        if (method == null || !method.tryCatchBlocks.isEmpty()) {
            return false;
        }
        int index = 0;
        for (AbstractInsnNode actual : method.instructions) {
            if (actual.getOpcode() < 0) {
                continue;
            }
            // More real instructions than expected fail here; fewer fail at the final length
            // check. Example: with four expected, a body with five real instructions reaches index
            // 4 on the fifth and returns false.
            if (index == expected.length) {
                return false;
            }
            AbstractInsnNode wanted = expected[index++];
            if (actual.getOpcode() != wanted.getOpcode()) {
                return false;
            }
            // Only the slot is compared for variable instructions. For calls, the owner, name,
            // descriptor and interface flag must all match, so an INVOKEINTERFACE expected with
            // itf true rejects a call compiled with itf false.
            if (actual instanceof VarInsnNode actualVar
                    && wanted instanceof VarInsnNode wantedVar) {
                if (actualVar.var != wantedVar.var) {
                    return false;
                }
            } else if (actual instanceof MethodInsnNode actualCall
                    && wanted instanceof MethodInsnNode wantedCall) {
                if (!actualCall.owner.equals(wantedCall.owner)
                        || !actualCall.name.equals(wantedCall.name)
                        || !actualCall.desc.equals(wantedCall.desc)
                        || actualCall.itf != wantedCall.itf) {
                    return false;
                }
            } else if (actual instanceof TypeInsnNode actualType
                    && wanted instanceof TypeInsnNode wantedType) {
                if (!actualType.desc.equals(wantedType.desc)) {
                    return false;
                }
            } else if (actual instanceof FieldInsnNode actualField
                    && wanted instanceof FieldInsnNode wantedField) {
                if (!actualField.owner.equals(wantedField.owner)
                        || !actualField.name.equals(wantedField.name)
                        || !actualField.desc.equals(wantedField.desc)) {
                    return false;
                }
            } else if (!(actual instanceof InsnNode) || !(wanted instanceof InsnNode)) {
                return false;
            }
        }
        return index == expected.length;
    }

    /**
     * The renderer comes from the create mod file. The buffer class is looked up first in the
     * ponder mod file, then, if that mod or file is missing, through the Mixin bytecode provider
     * by dotted name. Either node may still be null when passed to ContraptionRenderProbe, which
     * makes the final decision. The verdict is logged at info whether true or false.
     */
    private static boolean supportsContraptionBulkWriter(LoadingModList mods) {
        ModFileInfo createMod = mods.getModFileById("create");
        if (createMod == null) {
            return false;
        }
        try {
            ClassNode contraptionRenderer = readClass(createMod,
                    "com/simibubi/create/content/contraptions/render/ContraptionEntityRenderer");
            String bufferName =
                    "net/createmod/catnip/render/ShadeSeparatingSuperByteBuffer";
            ModFileInfo ponderMod = mods.getModFileById("ponder");
            ClassNode buffer = ponderMod == null
                    ? null : readClass(ponderMod, bufferName);
            if (buffer == null) {
                buffer = readClass(bufferName.replace('/', '.'));
            }
            boolean supported = ContraptionRenderProbe.supportsContraptionRenderer(contraptionRenderer)
                    && ContraptionRenderProbe.supportsShadeSeparatingSuperByteBuffer(buffer);
            StellarCreateOptimization.LOGGER.info(
                    "Create contraption bulk writer supported: {}",
                    supported
            );
            return supported;
        } catch (Exception | LinkageError error) {
            StellarCreateOptimization.LOGGER.warn(
                    "Unable to inspect contraption terrain rendering; retaining original submission",
                    error
            );
            return false;
        }
    }

    /**
     * The class node, or null if the file is missing, goes to
     * AeronauticsRenderProbe.supportsJetRudder, which decides; the answer is logged at info.
     */
    private static boolean supportsJetRudder(@Nullable ModFileInfo synaxisMod) {
        if (synaxisMod == null) {
            return false;
        }
        try {
            boolean supported = AeronauticsRenderProbe.supportsJetRudder(
                    readClass(synaxisMod,
                            "com/verr1/synaxis/content/blocks/jet/JetRudderRenderer"));
            StellarCreateOptimization.LOGGER.info(
                    "Synaxis Jet Rudder normal optimization supported: {}",
                    supported
            );
            return supported;
        } catch (Exception | LinkageError error) {
            StellarCreateOptimization.LOGGER.warn(
                    "Unable to inspect Synaxis renderer; retaining original exhaust",
                    error
            );
            return false;
        }
    }

    /**
     * Runs one probe per listed addon renderer, with two for the simulated mod file. Each call
     * passes the renderer and block entity internal names, an integer and a hex string through to
     * AeronauticsPartRenderProbe unchanged. The result is copied with Set.copyOf, so the set the
     * plugin keeps cannot be modified.
     */
    private static Set<String> probeAeronauticsParts(LoadingModList mods) {
        Set<String> supported = new HashSet<>();
        probeAeronauticsPart(supported, mods.getModFileById("bits_n_bobs"),
                "GirderStrutRendererVboMixin",
                "com/kipti/bnb/content/girder_strut/GirderStrutBlockEntityRenderer",
                "com/kipti/bnb/content/girder_strut/GirderStrutBlockEntity", 1,
                "9d8c7d6d113f265a091647c44e45bb9fd45afeb3f45bc3f5b83802a9a9a08ca9");
        probeAeronauticsPart(supported, mods.getModFileById("simulated"),
                "DockingConnectorRendererVboMixin",
                "dev/simulated_team/simulated/content/blocks/docking_connector/"
                        + "DockingConnectorRenderer",
                "dev/simulated_team/simulated/content/blocks/docking_connector/"
                        + "DockingConnectorBlockEntity", 5,
                "7dd162bba06ee0e418b29d964b04234972a1a1b9574f0a2aea6c185c671face9");
        probeAeronauticsPart(supported, mods.getModFileById("simulated"),
                "SteeringWheelRendererVboMixin",
                "dev/simulated_team/simulated/content/blocks/steering_wheel/"
                        + "SteeringWheelRenderer",
                "dev/simulated_team/simulated/content/blocks/steering_wheel/"
                        + "SteeringWheelBlockEntity", 1,
                "b881e07a282bd93ba2817ef4d37d22a19f58e9b5f12c8b0d010b134346571018");
        probeAeronauticsPart(supported, mods.getModFileById("aeroworks"),
                "GyroscopeRendererVboMixin",
                "com/mred231/aeroworks/content/gyroscope/GyroscopeRenderer",
                "com/mred231/aeroworks/content/gyroscope/GyroscopeBlockEntity", 2,
                "f992f3cddaba3d824f7b91eabf5ec34298a77dabfb5de1883811832a8ca63d40");
        probeAeronauticsPart(supported, mods.getModFileById("synaxis"),
                "JetRudderRendererVboMixin",
                "com/verr1/synaxis/content/blocks/jet/JetRudderRenderer",
                "com/verr1/synaxis/content/blocks/jet/JetRudderBlockEntity", 1,
                "3904020767a7e1c7fd6b3fec4f23e6e85583765eb08f0a3e2927332fb8e3deaf");
        return Set.copyOf(supported);
    }

    /**
     * A missing mod returns without logging. On success, the mixin name is prefixed with the
     * aeronautics package that shouldApplyMixin tests for and then added. Exceptions are caught
     * per part, so one unreadable addon does not stop the remaining probes.
     */
    private static void probeAeronauticsPart(Set<String> supported, @Nullable ModFileInfo mod,
            String mixinName, String renderer, String entity, int buffers, String fingerprint) {
        if (mod == null) {
            return;
        }
        try {
            boolean compatible = AeronauticsPartRenderProbe.supports(
                    readClass(mod, renderer), renderer, entity, buffers, fingerprint);
            if (compatible) {
                supported.add(
                        "org.quatelor.stellarcreateoptimization.mixin.client.aeronautics."
                                + mixinName);
            }
            StellarCreateOptimization.LOGGER.info(
                    "Aeronautics rigid template adapter {} supported: {}",
                    mixinName,
                    compatible);
        } catch (Exception | LinkageError error) {
            StellarCreateOptimization.LOGGER.warn(
                    "Unable to inspect addon renderer {}",
                    renderer,
                    error);
        }
    }

    /**
     * The nested BlockEntityRenderer must be an interface. renderBlockEntities on it must be a
     * concrete instance method, which on an interface means a default or private method.
     * getBlockEntityRenderDispatcher must be public and non-static, with abstract allowed. The
     * verdict is logged at info.
     */
    private static boolean supportsSableSectionCulling(@Nullable ModFileInfo sableMod) {
        if (sableMod == null) {
            return false;
        }
        try {
            ClassNode renderer = readClass(sableMod,
                    "dev/ryanhcode/sable/sublevel/render/dispatcher/"
                            + "SubLevelRenderDispatcher$BlockEntityRenderer");
            MethodNode render = renderer == null ? null : findMethod(renderer,
                    "renderBlockEntities",
                    "(Ljava/util/Collection;Lcom/mojang/blaze3d/vertex/PoseStack;FDDD)V");
            MethodNode vanillaDispatcher = renderer == null ? null : findMethod(renderer,
                    "getBlockEntityRenderDispatcher",
                    "()Lnet/minecraft/client/renderer/blockentity/BlockEntityRenderDispatcher;");
            boolean supported = renderer != null
                    && (renderer.access & Opcodes.ACC_INTERFACE) != 0
                    && render != null
                    && (render.access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_STATIC)) == 0
                    && vanillaDispatcher != null
                    && (vanillaDispatcher.access & Opcodes.ACC_PUBLIC) != 0
                    && (vanillaDispatcher.access & Opcodes.ACC_STATIC) == 0;
            StellarCreateOptimization.LOGGER.info(
                    "Sable block-entity section culling API supported: {}", supported);
            return supported;
        } catch (Exception | LinkageError error) {
            StellarCreateOptimization.LOGGER.warn(
                    "Unable to inspect Sable section renderer; retaining original candidates",
                    error);
            return false;
        }
    }

    /**
     * The renderer's direct superclass must be BracketedKineticBlockEntityRenderer, since only
     * superName is compared. Its instance renderSafe must call SuperByteBuffer.renderInto exactly
     * once; zero or several calls fall through to the unsupported warning.
     */
    private static boolean supportsCopycatCogRenderer(@Nullable ModFileInfo copycatsMod) {
        if (copycatsMod == null) {
            return false;
        }
        try {
            ClassNode renderer = readClass(copycatsMod,
                    "com/copycatsplus/copycats/content/copycat/cogwheel/CopycatCogWheelRenderer");
            if (renderer == null
                    || !("com/simibubi/create/content/kinetics/simpleRelays/"
                            + "BracketedKineticBlockEntityRenderer").equals(renderer.superName)) {
                StellarCreateOptimization.LOGGER.warn(
                        "Unsupported Copycats large-cog shaft renderer; retaining its original renderer");
                return false;
            }
            MethodNode render = findMethod(renderer, "renderSafe",
                    "(Lcom/simibubi/create/content/kinetics/simpleRelays/"
                            + "BracketedKineticBlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;"
                            + "Lnet/minecraft/client/renderer/MultiBufferSource;II)V");
            int bufferDraws = 0;
            if (render != null && (render.access & Opcodes.ACC_STATIC) == 0) {
                for (AbstractInsnNode instruction : render.instructions) {
                    if (instruction instanceof MethodInsnNode method
                            && method.getOpcode() == Opcodes.INVOKEINTERFACE
                            && method.owner.equals("net/createmod/catnip/render/SuperByteBuffer")
                            && method.name.equals("renderInto")
                            && method.desc.equals(
                                    "(Lcom/mojang/blaze3d/vertex/PoseStack;"
                                            + "Lcom/mojang/blaze3d/vertex/VertexConsumer;)V")) {
                        bufferDraws++;
                    }
                }
            }
            if (bufferDraws == 1) {
                StellarCreateOptimization.LOGGER.info(
                        "Copycats VBO: large-cog shaft adapter enabled");
                return true;
            }
        } catch (Exception | LinkageError error) {
            StellarCreateOptimization.LOGGER.warn(
                    "Unable to inspect Copycats large-cog shaft; retaining its original renderer",
                    error);
            return false;
        }
        StellarCreateOptimization.LOGGER.warn(
                "Unsupported Copycats large-cog shaft renderer; retaining its original renderer");
        return false;
    }

    /**
     * Reads iris's own BufferBuilder mixin class and requires five instance fields. currentBlock
     * and the three local position fields must be int, and currentRenderType must be byte. A
     * descriptor or static mismatch on any one of them disables the flag.
     */
    private static boolean supportsIrisBufferBuilderMetadata(@Nullable ModFileInfo irisMod) {
        if (irisMod == null) {
            return false;
        }
        try {
            ClassNode bufferBuilder = readClass(irisMod,
                    "net/irisshaders/iris/mixin/vertices/MixinBufferBuilder");
            if (bufferBuilder != null
                    && hasInstanceField(bufferBuilder, "currentBlock", "I")
                    && hasInstanceField(bufferBuilder, "currentRenderType", "B")
                    && hasInstanceField(bufferBuilder, "currentLocalPosX", "I")
                    && hasInstanceField(bufferBuilder, "currentLocalPosY", "I")
                    && hasInstanceField(bufferBuilder, "currentLocalPosZ", "I")) {
                StellarCreateOptimization.LOGGER.info(
                        "Copycats VBO: Iris BufferBuilder metadata accessor enabled");
                return true;
            }
        } catch (Exception | LinkageError error) {
            StellarCreateOptimization.LOGGER.warn(
                    "Unable to inspect Iris BufferBuilder metadata; Copycats retains its original renderer",
                    error);
            return false;
        }
        StellarCreateOptimization.LOGGER.warn(
                "Unsupported Iris BufferBuilder metadata; Copycats retains its original renderer");
        return false;
    }

    /**
     * Needs ClrwlBackend with a public static, non-abstract isUsingCompatibleShaderPack()
     * returning boolean; a missing class or method falls to the unsupported warning.
     */
    private static boolean supportsColorwheelBackend(@Nullable ModFileInfo colorwheelMod) {
        if (colorwheelMod == null) {
            return false;
        }
        try {
            ClassNode backend = readClass(
                    colorwheelMod,
                    "dev/djefrey/colorwheel/ClrwlBackend"
            );
            if (backend != null
                    && isPublicStatic(
                            findMethod(backend, "isUsingCompatibleShaderPack", "()Z")
                    )) {
                return true;
            }
        } catch (IOException | RuntimeException error) {
            StellarCreateOptimization.LOGGER.warn(
                    "Unable to inspect Colorwheel backend API; SCO's fallback override is disabled",
                    error
            );
            return false;
        }
        StellarCreateOptimization.LOGGER.warn(
                "Unsupported Colorwheel backend API; SCO's fallback override is disabled"
        );
        return false;
    }

    /**
     * Both IRIS_INSTANCING and IRIS_INDIRECT must be public static fields of the flywheel Backend
     * type on ClrwlBackend. The shadow directives accessor must declare
     * colorwheel$shouldRenderFlywheelShadow() with any access. A mismatch returns false without a
     * warning; only exceptions are logged.
     */
    private static boolean supportsColorwheelSawBlade(@Nullable ModFileInfo colorwheelMod) {
        if (colorwheelMod == null) {
            return false;
        }
        try {
            ClassNode backend = readClass(
                colorwheelMod,
                "dev/djefrey/colorwheel/ClrwlBackend"
            );
            ClassNode shadows = readClass(
                colorwheelMod,
                "dev/djefrey/colorwheel/accessors/iris/"
                        + "PackShadowDirectivesAccessor"
            );
            int publicStatic = Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC;
            return backend != null
                && shadows != null
                && java.util.List.of("IRIS_INSTANCING", "IRIS_INDIRECT").stream().allMatch(name ->
                    backend.fields.stream().anyMatch(field ->
                        field.name.equals(name)
                            && field.desc.equals("Ldev/engine_room/flywheel/api/backend/Backend;")
                            && (field.access & publicStatic) == publicStatic))
                && findMethod(shadows, "colorwheel$shouldRenderFlywheelShadow", "()Z") != null;
        } catch (IOException | RuntimeException error) {
            StellarCreateOptimization.LOGGER.warn(
                "Unable to inspect Colorwheel Saw blade ownership; retaining the original renderer",
                error);
            return false;
        }
    }

    /**
     * Requires, on ClrwlPatcher, a public static init(Version, Path, Path) and a public static
     * findPatchedShaderpackInFolder(String, Path) returning Optional.
     */
    private static boolean supportsColorwheelPatcher(@Nullable ModFileInfo patcherMod) {
        if (patcherMod == null) {
            return false;
        }
        try {
            ClassNode patcher = readClass(
                    patcherMod,
                    "dev/djefrey/colorwheel_patcher/ClrwlPatcher"
            );
            if (patcher != null
                    && isPublicStatic(findMethod(
                            patcher,
                            "init",
                            "(Ldev/djefrey/colorwheel_patcher/Version;"
                                    + "Ljava/nio/file/Path;Ljava/nio/file/Path;)V"))
                    && isPublicStatic(findMethod(
                            patcher,
                            "findPatchedShaderpackInFolder",
                            "(Ljava/lang/String;Ljava/nio/file/Path;)Ljava/util/Optional;"))) {
                return true;
            }
        } catch (IOException | RuntimeException error) {
            StellarCreateOptimization.LOGGER.warn(
                    "Unable to inspect Colorwheel Patcher API; SCO's automatic shaderpack "
                            + "selection is disabled",
                    error
            );
            return false;
        }
        StellarCreateOptimization.LOGGER.warn(
                "Unsupported Colorwheel Patcher API; SCO's automatic shaderpack selection is disabled"
        );
        return false;
    }

    /**
     * Accepts null, so callers can pass findMethod's result directly. Native and abstract methods
     * are excluded, so the method has a bytecode body. For example, PUBLIC|STATIC passes, while
     * PUBLIC alone or PUBLIC|STATIC|NATIVE fails.
     */
    private static boolean isPublicStatic(@Nullable MethodNode method) {
        int required = Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC;
        return method != null
                && (method.access & required) == required
                && (method.access & (Opcodes.ACC_NATIVE | Opcodes.ACC_ABSTRACT)) == 0;
    }

    /**
     * ClrwlProgram and a concrete PooledMesh.draw(int) are required in every case. The legacy API
     * is tried first and returns LEGACY as soon as it matches, without reading the modern classes;
     * otherwise the modern API must match to give MODERN. A mismatch in both logs the unsupported
     * warning. An exception logs a different warning and also gives DISABLED.
     */
    private static ColorwheelDiagnosticApi probeColorwheelDiagnostics(
            @Nullable ModFileInfo colorwheelMod
    ) {
        if (colorwheelMod == null) {
            return ColorwheelDiagnosticApi.DISABLED;
        }
        try {
            ClassNode program = readClass(
                    colorwheelMod,
                    "dev/djefrey/colorwheel/compile/ClrwlProgram"
            );
            ClassNode mesh = readClass(
                    colorwheelMod,
                    "dev/djefrey/colorwheel/engine/ClrwlMeshPool$PooledMesh"
            );
            if (program == null || mesh == null || !isInstanceMethod(mesh, "draw", "(I)V")) {
                return disableColorwheelDiagnostics();
            }

            ClassNode legacyFramebuffers = readClass(
                    colorwheelMod,
                    "dev/djefrey/colorwheel/engine/ClrwlProgramFramebuffers"
            );
            // Legacy shape: ClrwlProgramFramebuffers exists, createProgram is public static, bind
            // takes seven arguments, both setUniformI overloads exist, and getBlendModeOverride
            // takes the program id, pack and program set.
            if (legacyFramebuffers != null
                    && isPublicStatic(findMethod(
                            program,
                            "createProgram",
                            "(Ljava/lang/String;Ldev/djefrey/colorwheel/shaderpack/ClrwlProgramId;"
                                    + "Ldev/djefrey/colorwheel/compile/ClrwlProgramSource;"
                                    + "Ldev/djefrey/colorwheel/shaderpack/ClrwlShaderProperties;"
                                    + "Lnet/irisshaders/iris/uniforms/custom/CustomUniforms;"
                                    + "Lnet/irisshaders/iris/pipeline/IrisRenderingPipeline;"
                                    + ")Ldev/djefrey/colorwheel/compile/ClrwlProgram;"))
                    && isInstanceMethod(
                            program,
                            "bind",
                            "(IILdev/engine_room/flywheel/api/material/Material;"
                                    + "Ldev/djefrey/colorwheel/engine/ClrwlInstanceVisual;"
                                    + "Lorg/joml/Vector3fc;"
                                    + "Ldev/djefrey/colorwheel/engine/ClrwlRenderingPhase;"
                                    + "Ldev/djefrey/colorwheel/engine/ClrwlBlendModeOverride;)V"
                    )
                    && isInstanceMethod(program, "setUniformI", "(III)V")
                    && isInstanceMethod(program, "setUniformI", "(IIIII)V")
                    && isInstanceMethod(
                            legacyFramebuffers,
                            "getBlendModeOverride",
                            "(Ldev/djefrey/colorwheel/shaderpack/ClrwlProgramId;"
                                    + "Lnet/irisshaders/iris/shaderpack/ShaderPack;"
                                    + "Lnet/irisshaders/iris/shaderpack/programs/ProgramSet;)"
                                    + "Ljava/util/Optional;"
                            )) {
                StellarCreateOptimization.LOGGER.info(
                        "Colorwheel legacy API diagnostics enabled"
                );
                return ColorwheelDiagnosticApi.LEGACY;
            }

            ClassNode framebuffers = readClass(
                    colorwheelMod,
                    "dev/djefrey/colorwheel/engine/ClrwlFramebuffers"
            );
            ClassNode multiDraw = readClass(
                    colorwheelMod,
                    "dev/djefrey/colorwheel/indirect/ClrwlIndirectCullingGroup$MultiDraw"
            );
            ClassNode indirectManager = readClass(
                    colorwheelMod,
                    "dev/djefrey/colorwheel/indirect/ClrwlIndirectDrawManager"
            );
            // Beyond the member checks, invokes confirms the bodies reach GL. setIVec2 must call
            // glUniform2i, setIVec4 glUniform4i, MultiDraw.submit the flywheel
            // safeMultiDrawElementsIndirect, and renderCrumbling glDrawElementsIndirect. A method
            // that exists but no longer makes its call fails the probe.
            if (framebuffers != null
                    && multiDraw != null
                    && indirectManager != null
                    && isInstanceMethod(program, "preLink", "()V")
                    && isInstanceMethod(
                            program,
                            "postLink",
                            "(Lnet/irisshaders/iris/pipeline/IrisRenderingPipeline;"
                                    + "Ldev/djefrey/colorwheel/shaderpack/ClrwlPackDirectives;)V"
                    )
                    && isInstanceMethod(program, "bind", "()V")
                    && isInstanceMethod(
                            program,
                            "setClrwlCommonUniforms",
                            "(Ldev/engine_room/flywheel/api/material/Material;"
                                    + "Ldev/djefrey/colorwheel/engine/ClrwlBlendModeOverride;"
                                    + "Ldev/djefrey/colorwheel/engine/ClrwlRenderingPhase;)V"
                    )
                    && isInstanceMethod(
                            program,
                            "setIVec2",
                            "(Ljava/lang/String;II)V"
                    )
                    && isInstanceMethod(
                            program,
                            "setIVec4",
                            "(Ljava/lang/String;IIII)V"
                    )
                    && invokes(
                            findMethod(program, "setIVec2", "(Ljava/lang/String;II)V"),
                            "org/lwjgl/opengl/GL20",
                            "glUniform2i",
                            "(III)V"
                    )
                    && invokes(
                            findMethod(program, "setIVec4", "(Ljava/lang/String;IIII)V"),
                            "org/lwjgl/opengl/GL20",
                            "glUniform4i",
                            "(IIIII)V"
                    )
                    && isInstanceMethod(
                            framebuffers,
                            "getBlendModeOverride",
                            "(Ldev/djefrey/colorwheel/shaderpack/ClrwlProgramId;)"
                                    + "Ljava/util/Optional;"
                    )
                    && isInstanceMethod(
                            multiDraw,
                            "submit",
                            "(Ldev/djefrey/colorwheel/compile/ClrwlProgram;)V"
                    )
                    && invokes(
                            findMethod(
                                    multiDraw,
                                    "submit",
                                    "(Ldev/djefrey/colorwheel/compile/ClrwlProgram;)V"
                            ),
                            "dev/engine_room/flywheel/backend/gl/GlCompat",
                            "safeMultiDrawElementsIndirect",
                            "(Ldev/engine_room/flywheel/backend/gl/shader/GlProgram;"
                                    + "IIIIJ)V"
                    )
                    && isInstanceMethod(
                            indirectManager,
                            "renderCrumbling",
                            "(Lnet/irisshaders/iris/pipeline/IrisRenderingPipeline;"
                                    + "Ljava/util/List;)V"
                    )
                    && invokes(
                            findMethod(
                                    indirectManager,
                                    "renderCrumbling",
                                    "(Lnet/irisshaders/iris/pipeline/IrisRenderingPipeline;"
                                            + "Ljava/util/List;)V"
                            ),
                            "org/lwjgl/opengl/GL40",
                            "glDrawElementsIndirect",
                            "(IIJ)V"
                    )) {
                StellarCreateOptimization.LOGGER.info(
                        "Colorwheel modern API diagnostics enabled; "
                                + "indirect batches are logical submissions, not GL call counts"
                );
                return ColorwheelDiagnosticApi.MODERN;
            }
        } catch (IOException | RuntimeException error) {
            StellarCreateOptimization.LOGGER.warn(
                    "Unable to inspect Colorwheel diagnostic API; its counters are disabled",
                    error
            );
            return ColorwheelDiagnosticApi.DISABLED;
        }

        return disableColorwheelDiagnostics();
    }

    /**
     * Shared by both unsupported outcomes, so they log the same warning and return DISABLED.
     */
    private static ColorwheelDiagnosticApi disableColorwheelDiagnostics() {
        StellarCreateOptimization.LOGGER.warn(
                "Unsupported Colorwheel diagnostic API; its counters are disabled"
        );
        return ColorwheelDiagnosticApi.DISABLED;
    }

    /**
     * Any access level passes; the method must be declared on owner, be non-static and have a
     * body. The test is the same one hasInstanceMethod makes.
     */
    private static boolean isInstanceMethod(ClassNode owner, String name, String descriptor) {
        MethodNode method = findMethod(owner, name, descriptor);
        return method != null && (method.access & (Opcodes.ACC_STATIC | Opcodes.ACC_NATIVE
                | Opcodes.ACC_ABSTRACT)) == 0;
    }

    /**
     * Inspects the diesel generators mod's own BasinRendererMixin handler, not the basin renderer.
     * It accepts the handler only if it matches one fixed bytecode shape, checked by counting
     * selected instructions.
     */
    private static boolean supportsDieselBasinRendering(@Nullable ModFileInfo modFile) {
        if (modFile == null) {
            return false;
        }
        try {
            ClassNode mixin = readClass(
                    modFile,
                    "com/jesz/createdieselgenerators/mixins/BasinRendererMixin"
            );
            MethodNode method = mixin == null ? null : findMethod(
                    mixin,
                    "renderSafe",
                    "(Lcom/simibubi/create/content/processing/basin/BasinBlockEntity;"
                            + "FLcom/mojang/blaze3d/vertex/PoseStack;"
                            + "Lnet/minecraft/client/renderer/MultiBufferSource;II"
                            + "Lorg/spongepowered/asm/mixin/injection/callback/CallbackInfo;)V"
            );
            // The handler must be an instance method with exactly 13 local slots. The checks below
            // identify values by slot number, so any other count returns false at once.
            if (method == null || (method.access & Opcodes.ACC_STATIC) != 0
                    || method.maxLocals != 13) {
                return false;
            }

            // Local 9 holds the mold item list, local 12 the current slot stack.
            int storeMatches = 0;
            int loadMatches = 0;
            int capabilityFields = 0;
            int itemHandlerCasts = 0;
            int nullItemHandlerGuards = 0;
            int getSlots = 0;
            int capabilityLookups = 0;
            int getStackInSlot = 0;
            int storeStack = 0;
            int loadStack = 0;
            int isIn = 0;
            int createLinkedList = 0;
            int addMatch = 0;
            int moldRenders = 0;
            // Every variable instruction on slot 9 or 12 must be ASTORE or ALOAD, or the method is
            // rejected. Slot 8 is looked at only as the operand just before an IFNONNULL.
            // Counting, rather than matching a full sequence, lets other instructions between
            // these points vary.
            for (AbstractInsnNode instruction = method.instructions.getFirst();
                    instruction != null;
                    instruction = instruction.getNext()) {
                if (instruction instanceof VarInsnNode var) {
                    if (var.var == 9) {
                        if (var.getOpcode() == Opcodes.ASTORE) {
                            storeMatches++;
                        } else if (var.getOpcode() == Opcodes.ALOAD) {
                            loadMatches++;
                        } else {
                            return false;
                        }
                    } else if (var.var == 12) {
                        if (var.getOpcode() == Opcodes.ASTORE) {
                            storeStack++;
                        } else if (var.getOpcode() == Opcodes.ALOAD) {
                            loadStack++;
                        } else {
                            return false;
                        }
                    }
                }
                if (instruction instanceof FieldInsnNode field
                        && field.getOpcode() == Opcodes.GETSTATIC
                        && field.owner.equals(
                                "net/neoforged/neoforge/capabilities/Capabilities$ItemHandler")
                        && field.name.equals("BLOCK")
                        && field.desc.equals("Lnet/neoforged/neoforge/capabilities/BlockCapability;")) {
                    capabilityFields++;
                }
                if (instruction instanceof TypeInsnNode cast
                        && cast.getOpcode() == Opcodes.CHECKCAST
                        && cast.desc.equals("net/neoforged/neoforge/items/IItemHandler")) {
                    itemHandlerCasts++;
                }
                // Counts only IFNONNULL jumps whose immediately preceding instruction is ALOAD 8;
                // the same jump after any other load is ignored.
                if (instruction instanceof JumpInsnNode jump
                        && jump.getOpcode() == Opcodes.IFNONNULL) {
                    AbstractInsnNode condition = jump.getPrevious();
                    if (condition instanceof VarInsnNode var
                            && var.getOpcode() == Opcodes.ALOAD
                            && var.var == 8) {
                        nullItemHandlerGuards++;
                    }
                }
                // Every type instruction naming LinkedList must be the NEW of a no-argument new
                // LinkedList() stored straight into slot 9. NEW, DUP, INVOKESPECIAL and ASTORE 9
                // must follow in that order; any other use, such as a CHECKCAST, returns false.
                if (instruction instanceof TypeInsnNode type
                        && type.desc.equals("java/util/LinkedList")) {
                    AbstractInsnNode duplicate = type.getNext();
                    AbstractInsnNode constructor = duplicate == null ? null : duplicate.getNext();
                    AbstractInsnNode store = constructor == null ? null : constructor.getNext();
                    if (type.getOpcode() != Opcodes.NEW || duplicate == null
                            || duplicate.getOpcode() != Opcodes.DUP
                            || !(constructor instanceof MethodInsnNode construct)
                            || construct.getOpcode() != Opcodes.INVOKESPECIAL
                            || !construct.owner.equals("java/util/LinkedList")
                            || !construct.name.equals("<init>")
                            || !construct.desc.equals("()V")
                            || !(store instanceof VarInsnNode var)
                            || var.getOpcode() != Opcodes.ASTORE
                            || var.var != 9) {
                        return false;
                    }
                    createLinkedList++;
                }
                if (instruction instanceof MethodInsnNode call
                        && call.owner.equals("net/minecraft/world/level/Level")
                        && call.name.equals("getCapability")
                        && call.desc.equals("(Lnet/neoforged/neoforge/capabilities/BlockCapability;"
                                + "Lnet/minecraft/core/BlockPos;Ljava/lang/Object;)"
                                + "Ljava/lang/Object;")) {
                    capabilityLookups++;
                }
                if (instruction instanceof MethodInsnNode call
                        && call.owner.equals("net/neoforged/neoforge/items/IItemHandler")
                        && call.name.equals("getSlots")
                        && call.desc.equals("()I")) {
                    getSlots++;
                }
                if (instruction instanceof MethodInsnNode call
                        && call.owner.equals("net/neoforged/neoforge/items/IItemHandler")
                        && call.name.equals("getStackInSlot")
                        && call.desc.equals("(I)Lnet/minecraft/world/item/ItemStack;")) {
                    getStackInSlot++;
                }
                if (instruction instanceof MethodInsnNode call
                        && call.owner.equals("com/tterrag/registrate/util/entry/ItemEntry")
                        && call.name.equals("isIn")
                        && call.desc.equals("(Lnet/minecraft/world/item/ItemStack;)Z")) {
                    isIn++;
                }
                // Every List.add must have ALOAD 9 and then ALOAD 12 right before it, adding the
                // slot 12 value to the slot 9 list. Any other add call in the handler rejects it.
                if (instruction instanceof MethodInsnNode call
                        && call.owner.equals("java/util/List")
                        && call.name.equals("add")
                        && call.desc.equals("(Ljava/lang/Object;)Z")) {
                    AbstractInsnNode stack = instruction.getPrevious();
                    AbstractInsnNode moldList = stack == null ? null : stack.getPrevious();
                    if (!(stack instanceof VarInsnNode stackVar)
                            || stackVar.var != 12
                            || stackVar.getOpcode() != Opcodes.ALOAD
                            || !(moldList instanceof VarInsnNode listVar)
                            || listVar.var != 9
                            || listVar.getOpcode() != Opcodes.ALOAD) {
                        return false;
                    }
                    addMatch++;
                }
                if (instruction instanceof MethodInsnNode call
                        && call.owner.equals(
                                "com/jesz/createdieselgenerators/content/molds/MoldItemRenderer")
                        && call.name.equals("renderItemsOnMold")
                        && call.desc.equals("(Lcom/simibubi/create/content/processing/basin/"
                                + "BasinBlockEntity;Lcom/mojang/blaze3d/vertex/PoseStack;"
                                + "Lnet/minecraft/client/renderer/MultiBufferSource;IILjava/util/List;F)V")) {
                    moldRenders++;
                }
            }
            // Every count must be exactly one, except that slots 9 and 12 are each loaded twice.
            // Example: a third ALOAD 9 gives loadMatches 3 and false, and a second getCapability
            // call gives capabilityLookups 2 and false.
            return capabilityFields == 1
                    && capabilityLookups == 1
                    && itemHandlerCasts == 1
                    && nullItemHandlerGuards == 1
                    && getSlots == 1
                    && getStackInSlot == 1
                    && storeStack == 1
                    && loadStack == 2
                    && isIn == 1
                    && createLinkedList == 1
                    && storeMatches == 1
                    && loadMatches == 2
                    && addMatch == 1
                    && moldRenders == 1;
        } catch (IOException | RuntimeException error) {
            StellarCreateOptimization.LOGGER.warn(
                    "[StellarCreateOptimization] Unable to inspect Diesel Generators basin rendering; "
                            + "the compatibility optimization is disabled",
                    error
            );
            return false;
        }
    }

    /**
     * Reads the three classes through the Mixin bytecode provider using the dotted constants, and
     * returns false if any read gives null. The block entity's direct superclass must be
     * KineticBlockEntity, and it must declare beltProcessing and every listed method.
     * hasInstanceMethod accepts any access, while isPublicInstance and isPublicStatic also require
     * public.
     */
    private static boolean supportsLegacyFluidGunMixins() {
        ClassNode blockEntity = readClass(FLUID_GUN_BLOCK_ENTITY);
        ClassNode beltHandler = readClass(FLUID_GUN_BELT_HANDLER);
        ClassNode targetConfig = readClass(FLUID_GUN_TARGET_CONFIG);
        return blockEntity != null
                && beltHandler != null
                && targetConfig != null
                && "com/simibubi/create/content/kinetics/base/KineticBlockEntity"
                        .equals(blockEntity.superName)
                && hasInstanceField(
                        blockEntity,
                        "beltProcessing",
                        "Lcom/simibubi/create/content/kinetics/belt/behaviour/BeltProcessingBehaviour;"
                )
                && hasInstanceMethod(blockEntity, "initialize", "()V")
                && hasInstanceMethod(blockEntity, "setTargets", "(Ljava/util/List;)V")
                && hasInstanceMethod(blockEntity, "clearTarget", "()V")
                && hasInstanceMethod(
                        blockEntity,
                        "transform",
                        "(Lnet/minecraft/world/level/block/entity/BlockEntity;"
                                + "Lcom/simibubi/create/content/contraptions/StructureTransform;)V"
                )
                && hasInstanceMethod(blockEntity, "read", READ_DESCRIPTOR)
                && isPublicStatic(findMethod(
                        blockEntity,
                        "getBeltProcessingAt",
                        FIND_PROCESSING_AT_DESCRIPTOR
                ))
                && isPublicInstance(findMethod(blockEntity, "getTargets", "()Ljava/util/List;"))
                && isPublicInstance(findMethod(
                        blockEntity,
                        "targetsBeltPos",
                        "(Lnet/minecraft/core/BlockPos;)Z"
                ))
                && isPublicInstance(findMethod(
                        blockEntity,
                        "sourceHandler",
                        "()Lnet/neoforged/neoforge/fluids/capability/IFluidHandler;"
                ))
                && isPublicInstance(findMethod(blockEntity, "isRedstoneLocked", "()Z"))
                && hasInstanceMethod(
                        blockEntity,
                        "getBeltHandlerHelper",
                        "()L" + FLUID_GUN_BELT_HANDLER.replace('.', '/') + ";"
                )
                && hasInstanceMethod(beltHandler, "hasActiveBeltWorkAt", "(Lnet/minecraft/core/BlockPos;)Z")
                && isPublicInstance(findMethod(targetConfig, "relativePos", "()Lnet/minecraft/core/BlockPos;"));
    }

    /**
     * The fluid tank block entity must declare an instance BlockPos field named controller. It
     * also needs concrete instance isController, tick, getControllerBE returning its own type,
     * setController, removeController(boolean) and read.
     */
    private static boolean supportsFluidTankControllerCache() {
        ClassNode blockEntity = readClass(FLUID_TANK_BLOCK_ENTITY);
        return blockEntity != null
                && hasInstanceField(blockEntity, "controller", "Lnet/minecraft/core/BlockPos;")
                && hasInstanceMethod(blockEntity, "isController", "()Z")
                && hasInstanceMethod(blockEntity, "tick", "()V")
                && hasInstanceMethod(
                        blockEntity,
                        "getControllerBE",
                        "()L" + FLUID_TANK_BLOCK_ENTITY.replace('.', '/') + ";"
                )
                && hasInstanceMethod(
                        blockEntity,
                        "setController",
                        "(Lnet/minecraft/core/BlockPos;)V"
                )
                && hasInstanceMethod(blockEntity, "removeController", "(Z)V")
                && hasInstanceMethod(blockEntity, "read", READ_DESCRIPTOR);
    }

    /**
     * Searches only fields declared on the class. Access is ignored, except that static fields do
     * not count.
     */
    private static boolean hasInstanceField(ClassNode classNode, String name, String descriptor) {
        return classNode.fields.stream().anyMatch(field ->
                field.name.equals(name)
                        && field.desc.equals(descriptor)
                        && (field.access & Opcodes.ACC_STATIC) == 0);
    }

    /**
     * Any access level passes; the method must be declared on the class, non-static, and neither
     * native nor abstract.
     */
    private static boolean hasInstanceMethod(ClassNode classNode, String name, String descriptor) {
        MethodNode method = findMethod(classNode, name, descriptor);
        return method != null
                && (method.access & (Opcodes.ACC_STATIC | Opcodes.ACC_NATIVE | Opcodes.ACC_ABSTRACT)) == 0;
    }

    /**
     * Requires a public, non-static method with a body; null gives false.
     */
    private static boolean isPublicInstance(@Nullable MethodNode method) {
        return method != null
                && (method.access & Opcodes.ACC_PUBLIC) != 0
                && (method.access & (Opcodes.ACC_STATIC | Opcodes.ACC_NATIVE | Opcodes.ACC_ABSTRACT)) == 0;
    }

    /**
     * No mod gives ABSENT. If the target index class exists, the answer is NATIVE_INDEX when it
     * declares getGunsTargeting and the dispatcher's gunsAt calls it, otherwise UNKNOWN; the
     * legacy check is not tried. Without the index class, LEGACY_SCAN requires findProcessingAt to
     * call a BlockPos method of the two-corner Iterable shape, and anything else is UNKNOWN.
     */
    private static FluidGunLookup probeFluidGunLookup(boolean fluidLogisticsPresent) {
        if (!fluidLogisticsPresent) {
            return FluidGunLookup.ABSENT;
        }

        ClassNode targetIndex = readClass(FLUID_GUN_TARGET_INDEX);
        if (targetIndex != null) {
            MethodNode getGunsTargeting = findMethod(
                    targetIndex,
                    "getGunsTargeting",
                    GET_GUNS_TARGETING_DESCRIPTOR
            );
            ClassNode beltDispatcher = readClass(FLUID_GUN_BELT_DISPATCHER);
            MethodNode gunsAt = beltDispatcher == null
                    ? null
                    : findMethod(beltDispatcher, "gunsAt", GUNS_AT_DESCRIPTOR);
            return getGunsTargeting != null
                    && invokes(
                            gunsAt,
                            FLUID_GUN_TARGET_INDEX.replace('.', '/'),
                            "getGunsTargeting",
                            GET_GUNS_TARGETING_DESCRIPTOR
                    )
                    ? FluidGunLookup.NATIVE_INDEX
                    : FluidGunLookup.UNKNOWN;
        }

        ClassNode beltHandler = readClass(FLUID_GUN_BELT_HANDLER);
        MethodNode findProcessingAt = beltHandler == null
                ? null
                : findMethod(beltHandler, "findProcessingAt", FIND_PROCESSING_AT_DESCRIPTOR);
        return invokes(
                findProcessingAt,
                "net/minecraft/core/BlockPos",
                null,
                BETWEEN_CLOSED_DESCRIPTOR
        )
                ? FluidGunLookup.LEGACY_SCAN
                : FluidGunLookup.UNKNOWN;
    }

    /**
     * Goes through the Mixin bytecode provider rather than one mod jar. Any exception or linkage
     * error is swallowed and reported as null, which every caller treats as not supported.
     */
    private static @Nullable ClassNode readClass(String className) {
        try {
            return MixinService.getService()
                    .getBytecodeProvider()
                    .getClassNode(className);
        } catch (Exception | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Splits the internal name on slashes into path segments for the mod file lookup, and returns
     * null when no regular file exists there. Parsing skips debug data and frames, so nodes read
     * here carry no line numbers or local variable names, and the checks elsewhere rely on slot
     * numbers. I/O errors propagate to the caller's catch block.
     */
    private static @Nullable ClassNode readClass(ModFileInfo modFile, String internalName)
            throws IOException {
        Path classFile = modFile.getFile().findResource(
                (internalName + ".class").split("/")
        );
        if (!Files.isRegularFile(classFile)) {
            return null;
        }
        ClassNode classNode = new ClassNode();
        try (InputStream input = Files.newInputStream(classFile)) {
            new ClassReader(input).accept(
                    classNode,
                    ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES
            );
        }
        return classNode;
    }

    /**
     * A linear search of the methods declared on the node, by exact name and descriptor.
     * Superclasses and interfaces are not searched, and the first match is returned.
     */
    private static @Nullable MethodNode findMethod(
            ClassNode classNode,
            String name,
            String descriptor
    ) {
        for (MethodNode method : classNode.methods) {
            if (method.name.equals(name) && method.desc.equals(descriptor)) {
                return method;
            }
        }

        return null;
    }

    /**
     * Returns true at the first call instruction, of any opcode, whose owner and descriptor match;
     * the name is compared only when it is not null. A null method gives false. A true result
     * shows the call appears somewhere in the body, not how often or on which path.
     */
    private static boolean invokes(
            @Nullable MethodNode method,
            String owner,
            @Nullable String name,
            String descriptor
    ) {
        if (method == null) {
            return false;
        }
        for (AbstractInsnNode instruction = method.instructions.getFirst();
                instruction != null;
                instruction = instruction.getNext()) {
            if (instruction instanceof MethodInsnNode call
                    && call.owner.equals(owner)
                    && (name == null || call.name.equals(name))
                    && call.desc.equals(descriptor)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public @Nullable List<String> getMixins() {
        return null;
    }

    @Override
    public void preApply(
            String targetClassName,
            ClassNode targetClass,
            String mixinClassName,
            IMixinInfo mixinInfo
    ) {
    }

    @Override
    public void postApply(
            String targetClassName,
            ClassNode targetClass,
            String mixinClassName,
            IMixinInfo mixinInfo
    ) {
    }

    /**
     * Result of the colorwheel diagnostics probe. LEGACY and MODERN each enable their own
     * diagnostic mixin set plus the shared draw mixin; DISABLED enables none of them.
     */
    private enum ColorwheelDiagnosticApi {
        DISABLED,
        LEGACY,
        MODERN
    }

    /**
     * Result of probeFluidGunLookup. Only LEGACY_SCAN, and only with a passing structure check,
     * enables the fluid gun mixins. NATIVE_INDEX is logged at info, and UNKNOWN with the mod
     * present is logged as a warning.
     */
    private enum FluidGunLookup {
        ABSENT,
        LEGACY_SCAN,
        NATIVE_INDEX,
        UNKNOWN
    }
}
