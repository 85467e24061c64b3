// Stand-in for Iris's PipelineManager (net.irisshaders.iris.pipeline): no shader pack, so no pipeline.
package net.irisshaders.iris.pipeline;

public class PipelineManager {
    public WorldRenderingPipeline getPipelineNullable() {
        return null;
    }
}
