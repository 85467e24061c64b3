// Stand-in for Iris's Iris (net.irisshaders.iris): called members only; no shader pack.
package net.irisshaders.iris;

public class Iris {
    private static final net.irisshaders.iris.pipeline.PipelineManager PIPELINE_MANAGER =
            new net.irisshaders.iris.pipeline.PipelineManager();

    public static net.irisshaders.iris.pipeline.PipelineManager getPipelineManager() {
        return PIPELINE_MANAGER;
    }

    public static String getCurrentPackName() {
        return null;
    }

    /**
     * A new config each call, unlike Iris's single shared one.
     */
    public static net.irisshaders.iris.config.IrisConfig getIrisConfig() {
        return new net.irisshaders.iris.config.IrisConfig();
    }

    public static java.nio.file.Path getShaderpacksDirectory() {
        return java.nio.file.Path.of("shaderpacks");
    }
}
