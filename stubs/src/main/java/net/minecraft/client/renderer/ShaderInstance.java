// Stand-in for Minecraft's ShaderInstance (net.minecraft.client.renderer): called members only; no GL program, uniforms absent (null).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.Uniform;

public class ShaderInstance implements AutoCloseable {
    /**
     * Null here, while the game fills each one from the linked program and leaves it null only
     * where the shader lacks it.
     */
    public final Uniform MODEL_VIEW_MATRIX = null;
    public final Uniform PROJECTION_MATRIX = null;
    public final Uniform TEXTURE_MATRIX = null;
    public final Uniform COLOR_MODULATOR = null;
    public final Uniform FOG_START = null;
    public final Uniform FOG_END = null;
    public final Uniform FOG_COLOR = null;

    public Uniform getUniform(String name) {
        return null;
    }

    public int getId() {
        return 0;
    }

    public void setDefaultUniforms(com.mojang.blaze3d.vertex.VertexFormat.Mode mode, org.joml.Matrix4f modelView,
            org.joml.Matrix4f projection, com.mojang.blaze3d.platform.Window window) {
    }

    public void apply() {
    }

    public void clear() {
    }

    @Override
    public void close() {
    }
}
