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
    private static final List<String> FLUID_LOGISTICS_MIXINS = List.of(
            MIXIN + "accessor.ChunkMapFluidGunAccessor",
            MIXIN + "compat.fluidlogistics.SmartBlockEntityFluidGunMixin",
            MIXIN + "compat.fluidlogistics.MechanicalFluidGunBlockEntityMixin");

    @TempDir
    Path modDir;

    @AfterEach
    void reset() {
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
        StellarMixinPlugin plugin = load(Map.of("fluidlogistics", modDir));

        FLUID_LOGISTICS_MIXINS.forEach(name -> assertTrue(plugin.shouldApplyMixin("", name), name));
        assertTrue(StellarMixinPlugin.usesLegacyFluidGunScan());

        StellarMixinPlugin absent = load(Map.of());
        FLUID_LOGISTICS_MIXINS.forEach(name -> assertFalse(absent.shouldApplyMixin("", name), name));
        assertFalse(StellarMixinPlugin.usesLegacyFluidGunScan());
    }

    @Test
    void aTargetIndexClassIsNeverTakenForTheLegacyScan() throws Exception {
        // A FluidLogistics with its own target index class (but no dispatcher using it) is an
        // unknown shape: the legacy mixins stay off even though the scan classes are still there.
        String index = "com/yision/fluidlogistics/content/equipment/mechanicalFluidGun/MechanicalFluidGunTargetIndex";
        ClassWriter writer = new ClassWriter(0);
        writer.visit(Opcodes.V17, Opcodes.ACC_PUBLIC, index, null, "java/lang/Object", null);
        writer.visitEnd();
        Path classFile = modDir.resolve(index + ".class");
        Files.createDirectories(classFile.getParent());
        Files.write(classFile, writer.toByteArray());

        Thread thread = Thread.currentThread();
        ClassLoader original = thread.getContextClassLoader();
        try (URLClassLoader withIndex = new URLClassLoader(new URL[] {modDir.toUri().toURL()}, original)) {
            thread.setContextClassLoader(withIndex);
            StellarMixinPlugin plugin = load(Map.of("fluidlogistics", modDir));
            FLUID_LOGISTICS_MIXINS.forEach(name -> assertFalse(plugin.shouldApplyMixin("", name), name));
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

    private static StellarMixinPlugin load(Map<String, Path> mods) {
        LoadingModList.of(mods);
        StellarMixinPlugin plugin = new StellarMixinPlugin();
        plugin.onLoad("org.quatelor.stellarcreateoptimization.mixin");
        return plugin;
    }
}
