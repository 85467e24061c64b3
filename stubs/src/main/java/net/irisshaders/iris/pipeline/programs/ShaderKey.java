// Stand-in for Iris's ShaderKey (net.irisshaders.iris.pipeline.programs): the keys called; attributes answer defaults.
package net.irisshaders.iris.pipeline.programs;

import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Locale;

import net.irisshaders.iris.gl.blending.AlphaTest;
import net.irisshaders.iris.gl.state.FogMode;
import net.irisshaders.iris.shaderpack.loading.ProgramId;

public enum ShaderKey {
    MOVING_BLOCK,
    BLOCK_ENTITY_DIFFUSE,
    SHADOW_TERRAIN_CUTOUT;

    /**
     * These fixed values replace the per-key program, alpha test and format Iris sets.
     */
    public ProgramId getProgram() {
        return null;
    }

    public AlphaTest getAlphaTest() {
        return null;
    }

    public VertexFormat getVertexFormat() {
        return null;
    }

    public FogMode getFogMode() {
        return FogMode.OFF;
    }

    public boolean isIntensity() {
        return false;
    }

    public boolean shouldIgnoreLightmap() {
        return false;
    }

    public boolean isGlint() {
        return false;
    }

    public boolean isText() {
        return false;
    }

    public boolean isShadow() {
        return name().startsWith("SHADOW_");
    }

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
