package org.quatelor.stellarcreateoptimization.client.render;

import com.mojang.blaze3d.systems.RenderSystem;
import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

/**
 * Sets the standard vanilla uniforms for caches that draw their own buffers. The matrices come from
 * the caller (its instanced or per-entry pose), everything else from the current render state.
 */
public final class ShaderUniforms {
    private ShaderUniforms() {
    }

    /**
     * Values are only set here; the caller's later shader.apply() uploads them. A uniform the shader
     * lacks is null and skipped.
     */
    public static void configure(ShaderInstance shader, Matrix4f modelView, Matrix4f projection) {
        if (shader.MODEL_VIEW_MATRIX != null) {
            shader.MODEL_VIEW_MATRIX.set(modelView);
        }
        if (shader.PROJECTION_MATRIX != null) {
            shader.PROJECTION_MATRIX.set(projection);
        }
        if (shader.COLOR_MODULATOR != null) {
            shader.COLOR_MODULATOR.set(RenderSystem.getShaderColor());
        }
        if (shader.FOG_START != null) {
            shader.FOG_START.set(RenderSystem.getShaderFogStart());
        }
        if (shader.FOG_END != null) {
            shader.FOG_END.set(RenderSystem.getShaderFogEnd());
        }
        if (shader.FOG_COLOR != null) {
            shader.FOG_COLOR.set(RenderSystem.getShaderFogColor());
        }
        if (shader.TEXTURE_MATRIX != null) {
            shader.TEXTURE_MATRIX.set(RenderSystem.getTextureMatrix());
        }
        RenderSystem.setupShaderLights(shader);
    }
}
