/*
 * Wraps Sodium's VertexBufferWriter so bulk vertex pushing works whether the push method is named
 * sodium$push or push, looked up once through public method handles when the class loads. If
 * neither name exists, a warning is logged, isPushSupported reports false, and both tryOf methods
 * return null. Callers therefore never receive a writer they cannot push to. The two-argument
 * tryOf uses Sodium's format-taking tryOf when it exists and otherwise falls back to the
 * one-argument form.
 */
package org.quatelor.stellarcreateoptimization.client.render;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import javax.annotation.Nullable;

import net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter;

import org.lwjgl.system.MemoryStack;
import org.quatelor.stellarcreateoptimization.StellarCreateOptimization;

public final class SodiumVertexBufferBridge {
    /**
     * Must stay declared above PUSH_HANDLE, because static fields initialize in textual order and
     * resolvePushHandle reads this value.
     */
    private static final MethodType PUSH_TYPE = MethodType.methodType(
        void.class,
        MemoryStack.class,
        long.class,
        int.class,
        VertexFormat.class
    );
    private static final MethodType TRY_OF_WITH_FORMAT_TYPE = MethodType.methodType(
        VertexBufferWriter.class,
        VertexConsumer.class,
        VertexFormat.class
    );
    @Nullable
    private static final MethodHandle PUSH_HANDLE = resolvePushHandle();
    @Nullable
    private static final MethodHandle TRY_OF_WITH_FORMAT = resolveTryOfWithFormatHandle();

    private SodiumVertexBufferBridge() {
    }

    public static boolean isPushSupported() {
        return PUSH_HANDLE != null;
    }

    @Nullable
    public static VertexBufferWriter tryOf(VertexConsumer consumer) {
        return PUSH_HANDLE == null ? null : VertexBufferWriter.tryOf(consumer);
    }

    @Nullable
    public static VertexBufferWriter tryOf(VertexConsumer consumer, VertexFormat format) {
        if (PUSH_HANDLE == null) {
            return null;
        }
        if (TRY_OF_WITH_FORMAT != null) {
            try {
                // invokeExact needs the cast to match the handle's exact return type. Unchecked
                // throwables pass through unchanged and checked ones are wrapped.
                return (VertexBufferWriter) TRY_OF_WITH_FORMAT.invokeExact(consumer, format);
            } catch (RuntimeException | Error exception) {
                throw exception;
            } catch (Throwable throwable) {
                throw new RuntimeException("Failed to invoke Sodium VertexBufferWriter.tryOf", throwable);
            }
        }
        return VertexBufferWriter.tryOf(consumer);
    }

    public static void push(
        VertexBufferWriter writer,
        MemoryStack stack,
        long ptr,
        int count,
        VertexFormat format
    ) {
        if (PUSH_HANDLE == null) {
            throw new UnsupportedOperationException("Sodium VertexBufferWriter push method unavailable");
        }
        try {
            // findVirtual puts the receiver first, so the writer is passed ahead of the four
            // declared parameters.
            PUSH_HANDLE.invokeExact(writer, stack, ptr, count, format);
        } catch (RuntimeException | Error exception) {
            throw exception;
        } catch (Throwable throwable) {
            throw new RuntimeException("Failed to invoke Sodium VertexBufferWriter push", throwable);
        }
    }

    @Nullable
    private static MethodHandle resolvePushHandle() {
        MethodHandles.Lookup lookup = MethodHandles.publicLookup();
        // Names are tried in this order; the first one that resolves wins and the rest are not
        // looked up.
        for (String name : new String[]{"sodium$push", "push"}) {
            try {
                return lookup.findVirtual(VertexBufferWriter.class, name, PUSH_TYPE);
            } catch (ReflectiveOperationException | LinkageError ignored) {
            }
        }
        StellarCreateOptimization.LOGGER.warn(
            "[StellarCreateOptimization] Compatible Sodium VertexBufferWriter push method not found; "
                + "disabling Sodium bulk vertex writers"
        );
        return null;
    }

    @Nullable
    private static MethodHandle resolveTryOfWithFormatHandle() {
        try {
            return MethodHandles.publicLookup().findStatic(VertexBufferWriter.class, "tryOf", TRY_OF_WITH_FORMAT_TYPE);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return null;
        }
    }
}
