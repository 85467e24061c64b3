// Stand-in for Flywheel's SimpleMaterial (dev.engine_room.flywheel.lib.material): called members only.
package dev.engine_room.flywheel.lib.material;

import dev.engine_room.flywheel.api.material.Material;

/**
 * Keeps backface culling only; Flywheel's also holds shaders, texture, transparency and other
 * render state.
 */
public class SimpleMaterial implements Material {
    private final boolean backfaceCulling;

    private SimpleMaterial(boolean backfaceCulling) {
        this.backfaceCulling = backfaceCulling;
    }

    public boolean backfaceCulling() {
        return backfaceCulling;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static Builder builderOf(Material material) {
        Builder builder = new Builder();
        if (material instanceof SimpleMaterial simple) {
            builder.backfaceCulling(simple.backfaceCulling);
        }
        return builder;
    }

    public static class Builder {
        private boolean backfaceCulling = true;

        public Builder backfaceCulling(boolean backfaceCulling) {
            this.backfaceCulling = backfaceCulling;
            return this;
        }

        public SimpleMaterial build() {
            return new SimpleMaterial(backfaceCulling);
        }
    }
}
