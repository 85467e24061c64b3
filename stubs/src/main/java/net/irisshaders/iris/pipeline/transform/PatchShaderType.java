// Stand-in for Iris's PatchShaderType (net.irisshaders.iris.pipeline.transform): the shader stages.
package net.irisshaders.iris.pipeline.transform;

public enum PatchShaderType {
    VERTEX,
    GEOMETRY,
    TESS_CONTROL,
    TESS_EVAL,
    FRAGMENT,
    COMPUTE
}
