// Stand-in for Iris's BlockEntityRenderStateShard (net.irisshaders.iris.layer): the block-entity marker state.
package net.irisshaders.iris.layer;

import net.minecraft.client.renderer.RenderStateShard;

public final class BlockEntityRenderStateShard extends RenderStateShard {
    public static final BlockEntityRenderStateShard INSTANCE = new BlockEntityRenderStateShard();

    private BlockEntityRenderStateShard() {
        super("iris:is_block_entity");
    }
}
