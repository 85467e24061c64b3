// Stand-in for Flywheel's Translate (dev.engine_room.flywheel.lib.transform): called members only; translations computed for real.
package dev.engine_room.flywheel.lib.transform;

import net.minecraft.core.Vec3i;
import net.minecraft.world.phys.Vec3;

public interface Translate<Self extends Translate<Self>> {
    Self translate(float x, float y, float z);

    default Self translate(Vec3i vec) {
        return translate(vec.getX(), vec.getY(), vec.getZ());
    }

    default Self translate(Vec3 vec) {
        return translate((float) vec.x, (float) vec.y, (float) vec.z);
    }

    default Self translateBack(Vec3 vec) {
        return translate((float) -vec.x, (float) -vec.y, (float) -vec.z);
    }

    default Self center() {
        return translate(0.5F, 0.5F, 0.5F);
    }

    default Self uncenter() {
        return translate(-0.5F, -0.5F, -0.5F);
    }
}
