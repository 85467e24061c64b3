/*
 * Mixin accessor for a Frustum's JOML intersection tester and the camera X, Y and Z coordinates
 * stored on it as doubles.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.accessor;

import net.minecraft.client.renderer.culling.Frustum;

import org.joml.FrustumIntersection;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Frustum.class)
public interface FrustumAccessor {
    @Accessor("intersection")
    FrustumIntersection stellar$getIntersection();

    @Accessor("camX")
    double stellar$getCameraX();

    @Accessor("camY")
    double stellar$getCameraY();

    @Accessor("camZ")
    double stellar$getCameraZ();
}
