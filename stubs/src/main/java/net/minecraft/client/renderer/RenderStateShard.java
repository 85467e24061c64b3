// Stand-in for Minecraft's RenderStateShard (net.minecraft.client.renderer): a named render state.
package net.minecraft.client.renderer;

public abstract class RenderStateShard {
    protected final String name;

    protected RenderStateShard(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }

    public void setupRenderState() {
    }

    public void clearRenderState() {
    }
}
