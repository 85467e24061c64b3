/*
 * Checks which mixins StellarMixinPlugin accepts under different environments. Each test sets
 * FMLEnvironment.dist, fakes the loaded mods with LoadingModList.of, runs onLoad on a fresh plugin
 * through load, and then asks shouldApplyMixin about mixin class names. Tests that need mod or
 * target classes write minimal class files into modDir and make it the thread's context class
 * loader, restoring the previous loader in finally. reset runs after every test, so the client
 * dist and an empty mod list carry into the next test.
 */
package org.quatelor.stellarcreateoptimization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.LoadingModList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.quatelor.stellarcreateoptimization.client.belt.BeltRenderPath;

class StellarMixinPluginTest {
    private static final String MIXIN = "org.quatelor.stellarcreateoptimization.mixin.";
    /**
     * The three fluid-gun mixins are gated together: all are off without the fluidlogistics mod or
     * with an unknown mod shape, and all are on when the legacy scan is chosen.
     */
    private static final List<String> FLUID_LOGISTICS_MIXINS = List.of(
            MIXIN + "accessor.ChunkMapFluidGunAccessor",
            MIXIN + "compat.fluidlogistics.SmartBlockEntityFluidGunMixin",
            MIXIN + "compat.fluidlogistics.MechanicalFluidGunBlockEntityMixin");

    /**
     * JUnit supplies a fresh empty directory per test; it serves both as the fake mods' path and
     * as the root for written classes.
     */
    @TempDir
    Path modDir;

    @AfterEach
    void reset() {
        // Several tests switch to DEDICATED_SERVER; this puts the client dist back first, so the
        // following load runs under it.
        FMLEnvironment.dist = Dist.CLIENT;
        // A fresh onLoad over no mods clears the plugin's static fluid-gun flag for later tests.
        load(Map.of());
    }

    @Test
    void serverWithoutOptionalModsRejectsClientGatesAndKeepsUngatedMixins() {
        FMLEnvironment.dist = Dist.DEDICATED_SERVER;
        StellarMixinPlugin plugin = load(Map.of());

        assertFalse(plugin.shouldApplyMixin("", MIXIN + "client.basin.BasinRendererDieselGeneratorsMixin"));
        assertTrue(plugin.shouldApplyMixin("", MIXIN + "chute.ChuteBlockEntityMixin"));
        FLUID_LOGISTICS_MIXINS.forEach(name -> assertFalse(plugin.shouldApplyMixin("", name), name));
    }

    @Test
    void fluidLogisticsLegacyScanEnablesItsMixinsOnlyWhenPresent() {
        FMLEnvironment.dist = Dist.DEDICATED_SERVER;
        // fluidlogistics is present but points at an empty directory, and no target index class is
        // reachable on the context loader.
        StellarMixinPlugin plugin = load(Map.of("fluidlogistics", modDir));

        FLUID_LOGISTICS_MIXINS.forEach(name -> assertTrue(plugin.shouldApplyMixin("", name), name));
        // usesLegacyFluidGunScan is static, so it reflects the latest onLoad rather than this
        // plugin instance.
        assertTrue(StellarMixinPlugin.usesLegacyFluidGunScan());

    }

    @Test
    void aTargetIndexClassIsNeverTakenForTheLegacyScan() throws Exception {
        // A FluidLogistics with its own target index class (but no dispatcher using it) is an
        // unknown shape: the legacy mixins stay off even though the scan classes are still there.
        writeClass("com/yision/fluidlogistics/content/equipment/mechanicalFluidGun/MechanicalFluidGunTargetIndex");

        Thread thread = Thread.currentThread();
        ClassLoader original = thread.getContextClassLoader();
        // The parent is the previous loader, so everything else still resolves while the classes
        // written to modDir become loadable.
        try (URLClassLoader withIndex = new URLClassLoader(new URL[] {modDir.toUri().toURL()}, original)) {
            thread.setContextClassLoader(withIndex);
            // load runs inside the try, so onLoad sees the swapped context loader.
            StellarMixinPlugin plugin = load(Map.of("fluidlogistics", modDir));
            FLUID_LOGISTICS_MIXINS.forEach(name -> assertFalse(plugin.shouldApplyMixin("", name), name));
        } finally {
            thread.setContextClassLoader(original);
        }
    }

    @Test
    void targetReadingGatesFollowTheTargetsOwnMethods() throws Exception {
        // One target declares every probed method, the other none: the c6c renderer and Immersive
        // Optimization need theirs declared, EMF applies only where no toString() of its own exists.
        writeClass("probe/Shaped",
                "renderSafe", "(Lcom/simibubi/create/content/kinetics/chainConveyor/ChainConveyorBlockEntity;"
                        + "FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;II)V",
                "shouldTick", "(Lnet/minecraft/world/level/Level;J)Z",
                "toString", "()Ljava/lang/String;");
        writeClass("probe/Plain");
        String c6c = MIXIN + "client.compat.c6c.LongChainConveyorRendererMixin";
        String immersive = MIXIN + "client.compat.immersiveoptimization.ImmersiveOptimizationClientLevelMixin";
        String emf = MIXIN + "client.compat.emf.BlockEntityTypeEmfMixin";

        Thread thread = Thread.currentThread();
        ClassLoader original = thread.getContextClassLoader();
        try (URLClassLoader withProbes = new URLClassLoader(new URL[] {modDir.toUri().toURL()}, original)) {
            thread.setContextClassLoader(withProbes);
            // The first shouldApplyMixin argument names the target class, here one of the written
            // probes.
            StellarMixinPlugin plugin = load(Map.of("c6c", modDir, "immersive_optimization", modDir,
                    "entity_model_features", modDir));
            assertTrue(plugin.shouldApplyMixin("probe.Shaped", c6c));
            assertFalse(plugin.shouldApplyMixin("probe.Plain", c6c));
            assertTrue(plugin.shouldApplyMixin("probe.Shaped", immersive));
            assertFalse(plugin.shouldApplyMixin("probe.Plain", immersive));
            assertTrue(plugin.shouldApplyMixin("probe.Plain", emf));
            assertFalse(plugin.shouldApplyMixin("probe.Shaped", emf));
        } finally {
            thread.setContextClassLoader(original);
        }
    }

    @Test
    void beltRenderPathPrefersIrisFlywheelThenCreateBetterFps() {
        assertEquals(BeltRenderPath.IRIS_FLYWHEEL, BeltRenderPath.select(true, true));
        assertEquals(BeltRenderPath.CREATE_BETTER_FPS, BeltRenderPath.select(false, true));
        assertEquals(BeltRenderPath.CATNIP, BeltRenderPath.select(false, false));
    }

    /** Writes an empty class into modDir declaring the given (name, descriptor) methods. */
    private void writeClass(String internalName, String... methods) throws Exception {
        // Flags of 0 ask ASM to compute neither frames nor max sizes, which these code-less
        // abstract methods do not need.
        ClassWriter writer = new ClassWriter(0);
        writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, internalName, null, "java/lang/Object", null);
        // methods alternates name and descriptor, so an odd count would read past the end at
        // methods[i + 1].
        for (int i = 0; i < methods.length; i += 2) {
            writer.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT, methods[i], methods[i + 1], null, null).visitEnd();
        }
        writer.visitEnd();
        // The internal name's slashes become directories: probe/Shaped lands at
        // modDir/probe/Shaped.class, where the URLClassLoader looks for probe.Shaped.
        Path classFile = modDir.resolve(internalName + ".class");
        Files.createDirectories(classFile.getParent());
        Files.write(classFile, writer.toByteArray());
    }

    private static StellarMixinPlugin load(Map<String, Path> mods) {
        // Sets the mod list before the plugin is built, so onLoad sees this test's map of mod id
        // to path.
        LoadingModList.of(mods);
        StellarMixinPlugin plugin = new StellarMixinPlugin();
        plugin.onLoad("org.quatelor.stellarcreateoptimization.mixin");
        return plugin;
    }
}
