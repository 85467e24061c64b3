// Stand-in for Iris's ImmediateState (net.irisshaders.iris.vertices): called members only; not rendering a level.
package net.irisshaders.iris.vertices;

public final class ImmediateState {
    public static boolean isRenderingLevel;

    private ImmediateState() {
    }
}
