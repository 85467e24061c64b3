// Stand-in for Flywheel's DynamicVisual (dev.engine_room.flywheel.api.visual): called members only.
package dev.engine_room.flywheel.api.visual;

import net.minecraft.client.Camera;

import org.joml.FrustumIntersection;

public interface DynamicVisual {
    interface Context {
        Camera camera();

        FrustumIntersection frustum();

        float partialTick();
    }
}
