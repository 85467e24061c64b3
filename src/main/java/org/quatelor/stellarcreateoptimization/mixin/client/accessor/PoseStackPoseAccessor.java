/*
 * Mixin accessor reporting whether a PoseStack pose has its trustedNormals flag set.
 */
package org.quatelor.stellarcreateoptimization.mixin.client.accessor;

import com.mojang.blaze3d.vertex.PoseStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(PoseStack.Pose.class)
public interface PoseStackPoseAccessor {
    @Accessor("trustedNormals")
    boolean stellar$hasTrustedNormals();
}
