// Stand-in for Iris's OuterWrappedRenderType (net.irisshaders.iris.layer): a render type wrapped with an extra state.
package net.irisshaders.iris.layer;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

public class OuterWrappedRenderType extends RenderType {
    private final RenderType wrapped;

    /**
     * Drops extra, which Iris sets up and clears around the wrapped type.
     */
    private OuterWrappedRenderType(String name, RenderType wrapped, RenderStateShard extra) {
        super(name, wrapped.format());
        this.wrapped = wrapped;
    }

    public static OuterWrappedRenderType wrapExactlyOnce(String name, RenderType wrapped, RenderStateShard extra) {
        if (wrapped instanceof OuterWrappedRenderType outer) {
            return outer;
        }
        return new OuterWrappedRenderType(name, wrapped, extra);
    }

    public RenderType unwrap() {
        return wrapped;
    }
}
