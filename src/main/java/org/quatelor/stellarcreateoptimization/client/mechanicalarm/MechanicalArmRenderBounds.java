/*
 * Builds a render bounding box for a mechanical arm and decides whether that box lies outside the
 * camera frustum. Holding an item widens the box to the block inflated by 3 on every side; an
 * empty arm uses a cube of radius 2.75 around the block centre. shouldCull returns true only when
 * a frustum exists and reports the box as not visible. It never culls subclasses, the shadow pass,
 * ponder levels or levels other than the client's current one.
 */
package org.quatelor.stellarcreateoptimization.client.mechanicalarm;

import com.simibubi.create.content.kinetics.mechanicalArm.ArmBlockEntity;
import com.simibubi.create.foundation.mixin.accessor.LevelRendererAccessor;

import net.createmod.ponder.api.level.PonderLevel;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.quatelor.stellarcreateoptimization.client.chute.ChuteShaderFallbackRenderer;

public final class MechanicalArmRenderBounds {

    /**
     * Half-size of the box for an empty arm. For a block at x = 10, the box spans 10.5 ± 2.75,
     * which is 7.75 to 13.25.
     */
    private static final double STOCK_MOTION_RADIUS = 2.75;

    private MechanicalArmRenderBounds() {
    }

    public static AABB create(ArmBlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        // This cast throws if the block entity lacks the accessor. For example, a held item on the
        // block at x = 10 gives 7 to 14 after inflating.
        MechanicalArmRenderDataAccess access = (MechanicalArmRenderDataAccess) blockEntity;
        if (!access.stellar$getHeldItem().isEmpty()) {
            return new AABB(pos).inflate(3.0);
        }

        double x = pos.getX() + 0.5;
        double y = pos.getY() + 0.5;
        double z = pos.getZ() + 0.5;
        double r = STOCK_MOTION_RADIUS;
        return new AABB(x - r, y - r, z - r, x + r, y + r, z + r);
    }

    public static boolean shouldCull(ArmBlockEntity blockEntity) {
        // Culling against the camera frustum is skipped while the shadow pass is rendering.
        if (blockEntity.getClass() != ArmBlockEntity.class || ChuteShaderFallbackRenderer.isRenderingShadowPass()) {
            return false;
        }

        Level level = blockEntity.getLevel();
        Minecraft minecraft = Minecraft.getInstance();
        if (level == null || level != minecraft.level || level instanceof PonderLevel || minecraft.levelRenderer == null) {
            return false;
        }

        LevelRendererAccessor accessor = (LevelRendererAccessor) minecraft.levelRenderer;
        // The captured frustum is preferred over the culling frustum, and with neither available
        // the arm is not culled.
        Frustum frustum = accessor.create$getCapturedFrustum();
        if (frustum == null) {
            frustum = accessor.create$getCullingFrustum();
        }
        return frustum != null && !frustum.isVisible(create(blockEntity));
    }

}
