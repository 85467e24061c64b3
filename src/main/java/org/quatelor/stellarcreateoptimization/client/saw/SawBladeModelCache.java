/*
 * Builds and caches Flywheel models of a saw blade partial turned to face a given direction, one
 * model per partial and facing pair.
 */
package org.quatelor.stellarcreateoptimization.client.saw;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.engine_room.flywheel.api.material.Material;
import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.lib.material.Materials;
import dev.engine_room.flywheel.lib.model.baked.BakedModelBuilder;
import dev.engine_room.flywheel.lib.model.baked.PartialModel;
import dev.engine_room.flywheel.lib.transform.TransformStack;
import dev.engine_room.flywheel.lib.util.RendererReloadCache;

import net.minecraft.core.Direction;

public final class SawBladeModelCache {
    /**
     * Keyed by the Key record, whose generated equals and hashCode let equal partial and facing
     * pairs share one built model.
     */
    private static final RendererReloadCache<Key, Model> MODELS = new RendererReloadCache<>(SawBladeModelCache::build);
    private SawBladeModelCache() {}
    public static Model get(PartialModel partial, Direction facing) { return MODELS.get(new Key(partial, facing)); }
    private static Model build(Key key) {
        PoseStack poseStack = new PoseStack();
        // Centering before the rotation and uncentering after it keeps the turn about the block's
        // middle rather than its corner. The blade faces opposite the given direction.
        TransformStack.of(poseStack).center().rotateToFace(key.facing().getOpposite()).uncenter();
        return new BakedModelBuilder(key.partial().get())
            .poseStack(poseStack)
            .materialFunc((renderType, shaded) -> material(shaded))
            .build();
    }
    private static Material material(boolean shaded) { return shaded ? Materials.CUTOUT_MIPPED_BLOCK : Materials.CUTOUT_MIPPED_UNSHADED_BLOCK; }
    private record Key(PartialModel partial, Direction facing) {}
}
