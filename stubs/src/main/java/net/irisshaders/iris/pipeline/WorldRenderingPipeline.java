// Stand-in for Iris's WorldRenderingPipeline (net.irisshaders.iris.pipeline): a pipeline marker, no members called.
package net.irisshaders.iris.pipeline;

public interface WorldRenderingPipeline {
}
