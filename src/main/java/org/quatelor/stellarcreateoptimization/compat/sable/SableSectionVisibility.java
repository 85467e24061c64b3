/*
 * Tests whether a section's worth of block entities on a sub-level can be skipped for this frame.
 * shouldSkip first maps the section's 16-block cube through the bridge's render transform and
 * tests it against the current frustum. It then does the same for the union of each renderer's
 * bounding box, and it returns true only if both world boxes lie outside the frustum. Every
 * unusual case returns false, from a disabled config flag or a shadow pass to a mismatched entity,
 * an off-screen renderer or a thrown error.
 */
package org.quatelor.stellarcreateoptimization.compat.sable;

import com.simibubi.create.foundation.mixin.accessor.LevelRendererAccessor;

import java.util.Collection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;

import org.quatelor.stellarcreateoptimization.client.belt.BeltGeometryRenderBatch;
import org.quatelor.stellarcreateoptimization.config.StellarClientConfig;

/**
 * Decides whether one section of block entities on a Sable sub-level lies entirely outside the frustum.
 */
public final class SableSectionVisibility {
    /**
     * Lower bound on the margin added to world bounds before each frustum test.
     */
    private static final double MIN_BOUNDS_EPSILON = 1.0e-4;

    private SableSectionVisibility() {
    }

    /**
     * The section is taken from the first entity. Every other entity must share that section and
     * its level, otherwise nothing is skipped.
     */
    public static boolean shouldSkip(Collection<BlockEntity> blockEntities, float partialTicks,
            BlockEntityRenderDispatcher dispatcher) {
        if (!StellarClientConfig.aeronautics().sublevelSectionCulling() || BeltGeometryRenderBatch.isShadowPass()
                || blockEntities == null || blockEntities.isEmpty() || dispatcher == null) {
            return false;
        }

        BlockEntity first = blockEntities.iterator().next();
        Minecraft minecraft = Minecraft.getInstance();
        if (first == null || first.getLevel() == null || first.getLevel() != minecraft.level
                || minecraft.levelRenderer == null) {
            return false;
        }

        Frustum frustum = currentFrustum(minecraft);
        if (frustum == null) {
            return false;
        }

        SableRenderBridge.RenderSpace renderSpace = SableRenderBridge.resolve(first, partialTicks);
        // Entities in the regular world, and every entity when the bridge is absent or
        // incompatible, are never skipped here.
        if (!renderSpace.isSubLevel()) {
            return false;
        }

        BlockPos firstPos = first.getBlockPos();
        // blockToSectionCoord floors the block coordinate divided by 16, so block x = -1 falls in
        // section -1, whose cube spans -16 to 0.
        int sectionX = SectionPos.blockToSectionCoord(firstPos.getX());
        int sectionY = SectionPos.blockToSectionCoord(firstPos.getY());
        int sectionZ = SectionPos.blockToSectionCoord(firstPos.getZ());
        AABB sectionBounds = new AABB(
                SectionPos.sectionToBlockCoord(sectionX),
                SectionPos.sectionToBlockCoord(sectionY),
                SectionPos.sectionToBlockCoord(sectionZ),
                SectionPos.sectionToBlockCoord(sectionX + 1),
                SectionPos.sectionToBlockCoord(sectionY + 1),
                SectionPos.sectionToBlockCoord(sectionZ + 1));
        AABB worldSectionBounds = conservativeWorldBounds(renderSpace, sectionBounds);
        // Cheap early test: if the full section cube may be visible, the per-entity bounds are
        // never computed.
        if (worldSectionBounds == null || frustum.isVisible(worldSectionBounds)) {
            return false;
        }

        Level level = first.getLevel();
        double minX = Double.POSITIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY;
        double minZ = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY;
        double maxY = Double.NEGATIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;

        try {
            for (BlockEntity blockEntity : blockEntities) {
                if (blockEntity == null || blockEntity.getLevel() != level) {
                    return false;
                }
                BlockPos pos = blockEntity.getBlockPos();
                if (SectionPos.blockToSectionCoord(pos.getX()) != sectionX
                        || SectionPos.blockToSectionCoord(pos.getY()) != sectionY
                        || SectionPos.blockToSectionCoord(pos.getZ()) != sectionZ) {
                    return false;
                }

                // A renderer that draws off screen, or an entity with no renderer, gives null and
                // so prevents the skip.
                AABB bounds = rendererBounds(dispatcher, blockEntity);
                if (!valid(bounds)) {
                    return false;
                }
                minX = Math.min(minX, bounds.minX);
                minY = Math.min(minY, bounds.minY);
                minZ = Math.min(minZ, bounds.minZ);
                maxX = Math.max(maxX, bounds.maxX);
                maxY = Math.max(maxY, bounds.maxY);
                maxZ = Math.max(maxZ, bounds.maxZ);
            }
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }

        AABB worldBounds = conservativeWorldBounds(renderSpace, new AABB(minX, minY, minZ, maxX, maxY, maxZ));
        return worldBounds != null && !frustum.isVisible(worldBounds);
    }

    /**
     * Prefers the captured frustum when one is set and falls back to the culling frustum.
     */
    private static Frustum currentFrustum(Minecraft minecraft) {
        LevelRendererAccessor accessor = (LevelRendererAccessor) minecraft.levelRenderer;
        Frustum frustum = accessor.create$getCapturedFrustum();
        return frustum != null ? frustum : accessor.create$getCullingFrustum();
    }

    private static <T extends BlockEntity> AABB rendererBounds(BlockEntityRenderDispatcher dispatcher, T blockEntity) {
        BlockEntityRenderer<T> renderer = dispatcher.getRenderer(blockEntity);
        if (renderer == null || renderer.shouldRenderOffScreen(blockEntity)) {
            return null;
        }
        return renderer.getRenderBoundingBox(blockEntity);
    }

    /**
     * Inflates the transformed box by at least MIN_BOUNDS_EPSILON, or by two float ulps at the
     * largest coordinate magnitude when that is larger, so that rounding cannot cull a box that
     * touches the frustum. At magnitude 30000 a float ulp is 2^-9, giving about 0.0039; at
     * magnitude 100 the ulp term is about 1.5e-5, so 1e-4 is used.
     */
    private static AABB conservativeWorldBounds(SableRenderBridge.RenderSpace renderSpace, AABB localBounds) {
        AABB bounds = renderSpace.toWorldBounds(localBounds);
        if (!valid(bounds)) {
            return null;
        }
        double magnitude = Math.max(
                Math.max(Math.abs(bounds.minX), Math.abs(bounds.maxX)),
                Math.max(Math.max(Math.abs(bounds.minY), Math.abs(bounds.maxY)),
                        Math.max(Math.abs(bounds.minZ), Math.abs(bounds.maxZ))));
        float floatMagnitude = (float) magnitude;
        if (!Float.isFinite(floatMagnitude)) {
            return null;
        }
        double epsilon = Math.max(MIN_BOUNDS_EPSILON, Math.ulp(floatMagnitude) * 2.0);
        return bounds.inflate(epsilon);
    }

    /**
     * Null, non-finite or inverted boxes count as invalid.
     */
    private static boolean valid(AABB bounds) {
        return bounds != null
                && Double.isFinite(bounds.minX) && Double.isFinite(bounds.minY) && Double.isFinite(bounds.minZ)
                && Double.isFinite(bounds.maxX) && Double.isFinite(bounds.maxY) && Double.isFinite(bounds.maxZ)
                && bounds.minX <= bounds.maxX && bounds.minY <= bounds.maxY && bounds.minZ <= bounds.maxZ;
    }
}
