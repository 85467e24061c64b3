// Stand-in for Minecraft's RenderSystem (com.mojang.blaze3d.systems): called members only; no GL state, default values.
package com.mojang.blaze3d.systems;

import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

public final class RenderSystem {
    private RenderSystem() {
    }

    // Outside the game the calling thread counts as the render thread.
    public static boolean isOnRenderThread() {
        return true;
    }

    /**
     * The call is dropped here, unlike Minecraft, which queues it to run on the render thread.
     */
    public static void recordRenderCall(com.mojang.blaze3d.pipeline.RenderCall call) {
    }

    public static ShaderInstance getShader() {
        return null;
    }

    public static Matrix4f getModelViewMatrix() {
        return new Matrix4f();
    }

    public static Matrix4f getProjectionMatrix() {
        return new Matrix4f();
    }

    public static float[] getShaderColor() {
        return new float[] {1.0F, 1.0F, 1.0F, 1.0F};
    }

    public static float getShaderFogStart() {
        return 0.0F;
    }

    public static float getShaderFogEnd() {
        return 1.0F;
    }

    public static float[] getShaderFogColor() {
        return new float[] {0.0F, 0.0F, 0.0F, 0.0F};
    }

    public static Matrix4f getTextureMatrix() {
        return new Matrix4f();
    }

    public static void setupShaderLights(ShaderInstance shader) {
    }

    public static void setShaderColor(float red, float green, float blue, float alpha) {
    }
}
