/*
 * Forwards static-render enter and exit calls for display boards to the blaze burner
 * extended-vertex cache through method handles looked up once at class initialisation. A null
 * handle or any thrown error makes the bridge inert; after the first failure both calls return
 * immediately for the rest of the session.
 */
package org.quatelor.stellarcreateoptimization.client.displayboard;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

public final class DisplayBoardExtendedVertexBridge {

    private static final MethodHandle ENTER = find("enterStaticRender",
            MethodType.methodType(boolean.class, boolean.class));
    private static final MethodHandle EXIT = find("exitStaticRender", MethodType.methodType(void.class));
    private static boolean failed;

    private DisplayBoardExtendedVertexBridge() {}

    public static boolean enter(final boolean transformed) {
        // Entering needs both handles, so a render that starts can always be exited; otherwise
        // false tells the caller to render normally.
        if (!transformed || failed || ENTER == null || EXIT == null) {
            return false;
        }
        try {
            return (boolean) ENTER.invokeExact(true);
        } catch (Throwable ignored) {
            failed = true;
            return false;
        }
    }

    public static void exit() {
        if (failed || EXIT == null) {
            return;
        }
        try {
            EXIT.invokeExact();
        } catch (Throwable ignored) {
            failed = true;
        }
    }

    private static MethodHandle find(final String name, final MethodType type) {
        try {
            // The display board reuses the blaze burner cache's static-render hooks rather than a
            // cache of its own.
            final Class<?> cache = Class.forName(
                    "org.quatelor.stellarcreateoptimization.client.blazeburner.BlazeBurnerExtendedVertexCache",
                    false, DisplayBoardExtendedVertexBridge.class.getClassLoader());
            return MethodHandles.publicLookup().findStatic(cache, name, type);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }
}
