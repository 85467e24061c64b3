// Stand-in for Iris's CapturedRenderingState (net.irisshaders.iris.uniforms): called members only; nothing rendered (ids 0).
package net.irisshaders.iris.uniforms;

public final class CapturedRenderingState {
    public static final CapturedRenderingState INSTANCE = new CapturedRenderingState();

    public int getCurrentRenderedEntity() {
        return 0;
    }

    public int getCurrentRenderedBlockEntity() {
        return 0;
    }

    public int getCurrentRenderedItem() {
        return 0;
    }

    /**
     * Ignored here; Iris stores the id the getters return.
     */
    public void setCurrentBlockEntity(int entity) {
    }

    public void setCurrentRenderedItem(int item) {
    }
}
