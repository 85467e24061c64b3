// Stand-in for Iris's ShadowRenderingState (net.irisshaders.iris.shadows): never in the shadow pass.
package net.irisshaders.iris.shadows;

public class ShadowRenderingState {
    public static boolean areShadowsCurrentlyBeingRendered() {
        return false;
    }
}
