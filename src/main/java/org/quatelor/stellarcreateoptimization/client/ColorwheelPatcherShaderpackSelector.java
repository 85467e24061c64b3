/*
 * Swaps the active Iris shaderpack for the output that Colorwheel Patcher made from it, then
 * reapplies shaders. The patcher's lookup method is found by reflection and cached once found. The
 * first lookup failure disables all later attempts.
 */
package org.quatelor.stellarcreateoptimization.client;

import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.Optional;

import net.irisshaders.iris.Iris;
import net.irisshaders.iris.api.v0.IrisApi;
import net.minecraft.client.Minecraft;

import org.quatelor.stellarcreateoptimization.StellarCreateOptimization;

public final class ColorwheelPatcherShaderpackSelector {
    /**
     * The patcher class and method are looked up by name at run time, so this class has no
     * compile-time link to the patcher.
     */
    private static final String PATCHER_CLASS = "dev.djefrey.colorwheel_patcher.ClrwlPatcher";
    private static final String FIND_PATCHED_METHOD = "findPatchedShaderpackInFolder";

    /**
     * Volatile so the double-checked lock in getFindPatchedMethod publishes the Method fully
     * built.
     */
    private static volatile Method findPatchedMethod;
    /**
     * Set once on failure and never reset, so every later lookup returns empty without reflection.
     */
    private static volatile boolean patcherApiUnavailable;

    private ColorwheelPatcherShaderpackSelector() {
    }

    public static void replaceActiveShaderpackAfterInitialPatching() {
        // Deferred to the client thread, which runs the Iris checks and the reload.
        Minecraft.getInstance().execute(() -> {
            IrisApi irisApi = IrisApi.getInstance();
            if (!irisApi.isShaderPackInUse()) {
                return;
            }

            String shaderpack = Iris.getCurrentPackName();
            if (shaderpack == null) {
                return;
            }

            // An empty result leaves the current pack active.
            Optional<String> patched = findPatchedShaderpack(shaderpack);
            if (patched.isEmpty()) {
                return;
            }

            String patchedShaderpack = patched.get();

            // Point Iris at the patched shaderpack, then reapply shaders.
            Iris.getIrisConfig().setShaderPackName(patchedShaderpack);
            StellarCreateOptimization.LOGGER.info(
                    "Reloading shaderpack '{}' as Colorwheel Patcher output '{}'",
                    shaderpack,
                    patchedShaderpack);
            // Setting the pack name alone does not switch packs; this call enables shaders and
            // applies the new name.
            irisApi.getConfig().setShadersEnabledAndApply(true);
        });
    }

    private static Optional<String> findPatchedShaderpack(String shaderpack) {
        if (patcherApiUnavailable) {
            return Optional.empty();
        }

        try {
            // Static call, hence the null receiver, with the pack name and the Iris shaderpacks
            // folder.
            Object result = getFindPatchedMethod().invoke(null, shaderpack, Iris.getShaderpacksDirectory());
            // Only an Optional holding a String counts as found; any other return value is treated
            // as no match.
            return result instanceof Optional<?> optional && optional.orElse(null) instanceof String patched
                    ? Optional.of(patched)
                    : Optional.empty();
        } catch (ReflectiveOperationException | LinkageError exception) {
            patcherApiUnavailable = true;
            StellarCreateOptimization.LOGGER.warn(
                    "Colorwheel Patcher is loaded but its shaderpack lookup API is unavailable",
                    exception);
            return Optional.empty();
        }
    }

    private static Method getFindPatchedMethod() throws ReflectiveOperationException {
        Method method = findPatchedMethod;
        if (method != null) {
            return method;
        }

        // Double-checked locking: the field is read again under the lock so only one thread
        // resolves and stores the Method.
        synchronized (ColorwheelPatcherShaderpackSelector.class) {
            method = findPatchedMethod;
            if (method == null) {
                Class<?> patcher = Class.forName(
                        PATCHER_CLASS,
                        false,
                        ColorwheelPatcherShaderpackSelector.class.getClassLoader());
                method = patcher.getMethod(FIND_PATCHED_METHOD, String.class, Path.class);
                findPatchedMethod = method;
            }
        }
        return method;
    }
}
