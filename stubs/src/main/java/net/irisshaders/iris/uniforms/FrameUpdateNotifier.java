// Stand-in for Iris's FrameUpdateNotifier (net.irisshaders.iris.uniforms): per-frame uniform updates; identity only.
package net.irisshaders.iris.uniforms;

public class FrameUpdateNotifier {
}
