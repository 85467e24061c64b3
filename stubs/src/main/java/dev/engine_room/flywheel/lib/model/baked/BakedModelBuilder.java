// Stand-in for Flywheel's BakedModelBuilder (dev.engine_room.flywheel.lib.model.baked): called members only; builds an empty model.
package dev.engine_room.flywheel.lib.model.baked;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.engine_room.flywheel.api.material.Material;
import dev.engine_room.flywheel.lib.model.SimpleModel;

import java.util.List;
import java.util.function.BiFunction;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;

public class BakedModelBuilder {
    public BakedModelBuilder(BakedModel bakedModel) {
    }

    public BakedModelBuilder poseStack(PoseStack poseStack) {
        return this;
    }

    public BakedModelBuilder materialFunc(BiFunction<RenderType, Boolean, Material> materialFunc) {
        return this;
    }

    /**
     * Flywheel's build bakes the model's quads, applying the pose stack and material function.
     */
    public SimpleModel build() {
        return new SimpleModel(List.of());
    }
}
