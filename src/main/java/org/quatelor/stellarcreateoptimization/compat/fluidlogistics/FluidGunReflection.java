/*
 * Converts FluidLogistics gun targets into packed absolute block positions and asks a gun's belt
 * handler whether work is active at a belt, both through reflection. Each lookup caches its Method
 * in a volatile static and looks it up again whenever the receiver's runtime class differs from
 * the cached declaring class, so concurrent callers at worst repeat a lookup. Reflection and
 * linkage errors are rethrown as CompatibilityFailure, which the belt index catches to disable
 * itself.
 */
package org.quatelor.stellarcreateoptimization.compat.fluidlogistics;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.core.BlockPos;

/**
 * Small reflection facade for optional FluidLogistics internals.
 */
public final class FluidGunReflection {
    private static volatile Method relativePosMethod;
    private static volatile Method beltHandlerGetter;
    private static volatile Method activeBeltWorkMethod;

    private FluidGunReflection() {
    }

    /**
     * Adds each target's relative position to the gun position and packs the sum with asLong,
     * keeping order and duplicates; a gun at (10,64,10) with relative (1,-2,0) yields (11,62,10).
     */
    public static long[] absoluteTargetPositions(List<?> targets, BlockPos gunPos) {
        long[] result = new long[targets.size()];

        for (int i = 0; i < targets.size(); i++) {
            BlockPos relativePos = relativePosition(targets.get(i));
            result[i] = gunPos.offset(relativePos.getX(), relativePos.getY(), relativePos.getZ()).asLong();
        }

        return result;
    }

    public static boolean hasActiveBeltWorkAt(Object blockEntity, BlockPos beltPos) {
        try {
            Method getter = beltHandlerGetter;

            if (getter == null || getter.getDeclaringClass() != blockEntity.getClass()) {
                // getDeclaredMethod only sees methods declared on that exact class, not inherited
                // ones.
                getter = blockEntity.getClass().getDeclaredMethod("getBeltHandlerHelper");
                getter.setAccessible(true);
                beltHandlerGetter = getter;
            }

            Object beltHandlerHelper = getter.invoke(blockEntity);
            // A missing helper means there is no belt work to report, not a compatibility failure.
            if (beltHandlerHelper == null) {
                return false;
            }

            Method hasWork = activeBeltWorkMethod;

            if (hasWork == null || hasWork.getDeclaringClass() != beltHandlerHelper.getClass()) {
                hasWork = beltHandlerHelper.getClass().getDeclaredMethod("hasActiveBeltWorkAt", BlockPos.class);
                hasWork.setAccessible(true);
                activeBeltWorkMethod = hasWork;
            }

            return (Boolean) hasWork.invoke(beltHandlerHelper, beltPos);
        } catch (ReflectiveOperationException | LinkageError e) {
            throw compatibilityFailure("active belt work", e);
        }
    }

    private static BlockPos relativePosition(Object target) {
        if (target == null) {
            throw new CompatibilityFailure("FluidLogistics returned a null mechanical fluid gun target");
        }

        try {
            Method method = relativePosMethod;

            if (method == null || method.getDeclaringClass() != target.getClass()) {
                // getMethod, unlike the belt lookups, finds public methods inherited from
                // supertypes too.
                method = target.getClass().getMethod("relativePos");
                relativePosMethod = method;
            }

            return (BlockPos) method.invoke(target);
        } catch (ReflectiveOperationException | LinkageError e) {
            throw compatibilityFailure("target position", e);
        }
    }

    private static CompatibilityFailure compatibilityFailure(String operation, Throwable error) {
        // Unwraps InvocationTargetException so the reported cause is the exception thrown inside
        // the target method rather than the reflection wrapper.
        Throwable cause = error instanceof InvocationTargetException invocation && invocation.getCause() != null
                ? invocation.getCause()
                : error;
        return new CompatibilityFailure("Unable to access FluidLogistics " + operation, cause);
    }

    public static final class CompatibilityFailure extends RuntimeException {
        private CompatibilityFailure(String message) {
            super(message);
        }

        private CompatibilityFailure(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
