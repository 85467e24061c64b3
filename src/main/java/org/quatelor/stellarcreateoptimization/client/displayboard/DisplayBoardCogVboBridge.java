/*
 * Forwards display-board cog rendering calls to a separately loaded cache class, using static
 * method handles that are resolved once when this class initialises, so this class still loads
 * when that class or its dependencies are absent. enter and exit bracket one board render, while
 * beginFrame, clearWorld and onResourceReload forward lifecycle events. A shared failed flag turns
 * every later call into a no-op after the first thrown error.
 */
package org.quatelor.stellarcreateoptimization.client.displayboard;

import com.simibubi.create.content.trains.display.FlapDisplayBlockEntity;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

public final class DisplayBoardCogVboBridge {

    private static final String CACHE_CLASS =
            "org.quatelor.stellarcreateoptimization.client.displayboard.iris.DisplayBoardCogVboCache";

    /**
     * Each handle is null when the class or method cannot be resolved; invokeExact then requires
     * every call site to match these exact types.
     */
    private static final MethodHandle ENTER = find("enterRender", MethodType.methodType(boolean.class,
            FlapDisplayBlockEntity.class, boolean.class));
    private static final MethodHandle EXIT = find("exitRender", MethodType.methodType(void.class));
    private static final MethodHandle BEGIN_FRAME = find("beginFrame", MethodType.methodType(void.class));
    private static final MethodHandle CLEAR_WORLD = find("clearWorld", MethodType.methodType(void.class));
    private static final MethodHandle RESOURCE_RELOAD =
            find("onResourceReload", MethodType.methodType(void.class));
    private static boolean failed;

    private DisplayBoardCogVboBridge() {}

    public static boolean enter(final FlapDisplayBlockEntity blockEntity, final boolean transformed) {
        // Returns false, so the caller renders normally, unless transformed is true and both
        // handles resolved, which guarantees a matching exit handle exists for any render that was
        // entered.
        if (!transformed || failed || ENTER == null || EXIT == null) {
            return false;
        }
        try {
            return (boolean) ENTER.invokeExact(blockEntity, true);
        } catch (Throwable ignored) {
            // After one failure, every handle in this bridge stops being called for the rest of
            // the session.
            failed = true;
            return false;
        }
    }

    public static void exit() {
        invoke(EXIT);
    }

    public static void beginFrame() {
        invoke(BEGIN_FRAME);
    }

    public static void clearWorld() {
        invoke(CLEAR_WORLD);
    }

    public static void onResourceReload() {
        invoke(RESOURCE_RELOAD);
    }

    private static void invoke(final MethodHandle handle) {
        if (failed || handle == null) {
            return;
        }
        try {
            handle.invokeExact();
        } catch (Throwable ignored) {
            failed = true;
        }
    }

    private static MethodHandle find(final String name, final MethodType type) {
        try {
            // Loads the class with initialize set to false, so its static initialiser runs only
            // when a handle is first invoked.
            final Class<?> cache = Class.forName(CACHE_CLASS, false,
                    DisplayBoardCogVboBridge.class.getClassLoader());
            return MethodHandles.publicLookup().findStatic(cache, name, type);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }
}
