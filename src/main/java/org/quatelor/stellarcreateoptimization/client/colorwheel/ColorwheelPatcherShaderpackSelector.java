/*
 * Switches Iris to the Colorwheel Patcher output of the active shaderpack. On the client executor,
 * it reads the active pack name from Iris and looks up a patched pack in the shaderpacks folder
 * through the patcher's static method, reached by reflection. When the patched name differs, it
 * stores that name in the Iris config and re-applies shaders. The reflected Method is resolved
 * once and cached. Any reflective or linkage failure turns off further lookups.
 */
package org.quatelor.stellarcreateoptimization.client.colorwheel;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Optional;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.api.v0.IrisApi;
import net.minecraft.client.Minecraft;

import org.quatelor.stellarcreateoptimization.StellarCreateOptimization;

public final class ColorwheelPatcherShaderpackSelector {
    /**
     * Named as strings so the patcher is only touched by reflection.
     */
    private static final String PATCHER_CLASS = "dev.djefrey.colorwheel_patcher.ClrwlPatcher";
    private static final String FIND_PATCHED_METHOD = "findPatchedShaderpackInFolder";

    /**
     * Volatile so a Method published under the lock is seen by threads reading it outside the
     * lock.
     */
    private static volatile Method findPatchedMethod;
    private static volatile boolean patcherApiUnavailable;

    private ColorwheelPatcherShaderpackSelector() {
    }

    public static void replaceActiveShaderpackAfterInitialPatching() {
        // Handed to Minecraft's executor so the Iris config change and reload run on the client
        // thread.
        Minecraft.getInstance().execute(() -> {
            IrisApi irisApi = IrisApi.getInstance();
            if (!irisApi.isShaderPackInUse()) {
                return;
            }

            String shaderpack = Iris.getCurrentPackName();
            if (shaderpack == null) {
                return;
            }

            Optional<String> patched = findPatchedShaderpack(shaderpack);
            if (patched.isEmpty()) {
                return;
            }

            String patchedShaderpack = patched.get();
            // The patched pack is already active, so nothing is changed and no reload happens.
            if (shaderpack.equals(patchedShaderpack)) {
                return;
            }

            // The new name is stored before shaders are re-applied, so the reload picks up the
            // patched pack.
            Iris.getIrisConfig().setShaderPackName(patchedShaderpack);
            StellarCreateOptimization.LOGGER.info(
                    "Reloading shaderpack '{}' as Colorwheel Patcher output '{}'",
                    shaderpack,
                    patchedShaderpack
            );
            irisApi.getConfig().setShadersEnabledAndApply(true);
        });
    }

    private static Optional<String> findPatchedShaderpack(String shaderpack) {
        if (patcherApiUnavailable) {
            return Optional.empty();
        }

        try {
            // A static method, so the receiver is null; it takes the pack name and the Iris
            // shaderpacks directory.
            Object result = getFindPatchedMethod().invoke(null, shaderpack, Iris.getShaderpacksDirectory());
            // Only an Optional holding a String counts as a result; any other return value gives
            // empty.
            if (result instanceof Optional<?> optional && optional.orElse(null) instanceof String patched) {
                return Optional.of(patched);
            }
            return Optional.empty();
        } catch (ReflectiveOperationException | LinkageError exception) {
            patcherApiUnavailable = true;
            StellarCreateOptimization.LOGGER.warn(
                    "Colorwheel Patcher is loaded but its shaderpack lookup API is unavailable",
                    exception
            );
            return Optional.empty();
        }
    }

    private static Method getFindPatchedMethod() throws ReflectiveOperationException {
        Method method = findPatchedMethod;
        if (method != null) {
            return method;
        }

        synchronized (ColorwheelPatcherShaderpackSelector.class) {
            method = findPatchedMethod;
            if (method == null) {
                // initialize is false, so looking the class up does not run its static
                // initialisers; this class's loader is used to find it.
                Class<?> patcher = Class.forName(PATCHER_CLASS, false, ColorwheelPatcherShaderpackSelector.class.getClassLoader());
                // getMethod finds only a public method with the exact (String, Path) parameters.
                method = patcher.getMethod(FIND_PATCHED_METHOD, String.class, Path.class);
                findPatchedMethod = method;
            }
            return method;
        }
    }
}
