// Stand-in for Flywheel's PartialModel (dev.engine_room.flywheel.lib.model.baked): an identity key for a model part.
package dev.engine_room.flywheel.lib.model.baked;

public class PartialModel {
    // The baked part is filled in by the game's model bake; none outside the game.
    public net.minecraft.client.resources.model.BakedModel get() {
        return null;
    }
}
