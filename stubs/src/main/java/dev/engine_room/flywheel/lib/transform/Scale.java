// Stand-in for Flywheel's Scale (dev.engine_room.flywheel.lib.transform): called members only.
package dev.engine_room.flywheel.lib.transform;

public interface Scale<Self extends Scale<Self>> {
    Self scale(float factorX, float factorY, float factorZ);

    default Self scale(float factor) {
        return scale(factor, factor, factor);
    }
}
