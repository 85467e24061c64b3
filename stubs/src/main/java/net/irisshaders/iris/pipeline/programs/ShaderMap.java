// Stand-in for Iris's ShaderMap (net.irisshaders.iris.pipeline.programs): holds no shaders.
package net.irisshaders.iris.pipeline.programs;

import net.minecraft.client.renderer.ShaderInstance;

public class ShaderMap {
    public ShaderInstance getShader(ShaderKey key) {
        return null;
    }
}
