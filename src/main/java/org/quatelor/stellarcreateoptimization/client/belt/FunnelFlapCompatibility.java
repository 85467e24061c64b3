/*
 * Guards each FunnelFlapInstanceCache entry point with BeltBodyVboCompatibility.isAvailable().
 * When that check is false, the void methods do nothing, and render and hasQueued return false
 * without touching the cache. Otherwise each call passes its arguments through unchanged, so the
 * cache sees the same source, render type and buffer the caller supplied.
 */
package org.quatelor.stellarcreateoptimization.client.belt;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.createmod.catnip.render.SuperByteBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public final class FunnelFlapCompatibility {
    private FunnelFlapCompatibility() {
    }

    public static boolean render(PoseStack ms, VertexConsumer buffer, SuperByteBuffer flap, Vec3 flapPivot,
                                 Direction facing, float flapness, float zOffset, int light) {
        // The short-circuit means the cache is never reached when the check is false, so no flap
        // is queued.
        return BeltBodyVboCompatibility.isAvailable()
                && FunnelFlapInstanceCache.render(ms, buffer, flap, flapPivot, facing, flapness, zOffset, light);
    }

    public static void beginFrame() {
        if (BeltBodyVboCompatibility.isAvailable()) FunnelFlapInstanceCache.beginFrame();
    }

    public static void captureBufferContext(Object source, RenderType type, VertexConsumer buffer) {
        if (BeltBodyVboCompatibility.isAvailable()) FunnelFlapInstanceCache.captureBufferContext(source, type, buffer);
    }

    /**
     * Drawing and queue checks are keyed by both the source object and the render type, as passed
     * to captureBufferContext.
     */
    public static void drawQueued(Object source, RenderType type) {
        if (BeltBodyVboCompatibility.isAvailable()) FunnelFlapInstanceCache.drawQueued(source, type);
    }

    public static boolean hasQueued(Object source, RenderType type) {
        return BeltBodyVboCompatibility.isAvailable() && FunnelFlapInstanceCache.hasQueued(source, type);
    }

    public static void clearWorld() {
        if (BeltBodyVboCompatibility.isAvailable()) FunnelFlapInstanceCache.clearWorld();
    }

    public static void onResourceReload() {
        if (BeltBodyVboCompatibility.isAvailable()) FunnelFlapInstanceCache.onResourceReload();
    }
}
