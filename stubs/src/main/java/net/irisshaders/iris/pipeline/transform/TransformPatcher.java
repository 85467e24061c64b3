// Stand-in for Iris's TransformPatcher (net.irisshaders.iris.pipeline.transform): the call the shader mixins wrap; transforms nothing.
package net.irisshaders.iris.pipeline.transform;

import it.unimi.dsi.fastutil.objects.Object2ObjectMap;

import java.util.Map;

import net.irisshaders.iris.gl.blending.AlphaTest;
import net.irisshaders.iris.gl.state.ShaderAttributeInputs;

public class TransformPatcher {
    /**
     * Returns null here; Iris returns the patched source per stage.
     */
    public static Map<PatchShaderType, String> patchVanilla(String name, String vertex, String geometry,
            String tessControl, String tessEval, String fragment, AlphaTest alpha, boolean isLines,
            boolean hasChunkOffset, ShaderAttributeInputs inputs, Object2ObjectMap<?, ?> textureMap) {
        return null;
    }
}
