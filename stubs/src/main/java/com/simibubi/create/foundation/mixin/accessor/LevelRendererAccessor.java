// Stand-in for Create's LevelRendererAccessor (com.simibubi.create.foundation.mixin.accessor): Create's accessor on LevelRenderer's frustums.
package com.simibubi.create.foundation.mixin.accessor;

import net.minecraft.client.renderer.culling.Frustum;

public interface LevelRendererAccessor {
    Frustum create$getCapturedFrustum();

    Frustum create$getCullingFrustum();
}
