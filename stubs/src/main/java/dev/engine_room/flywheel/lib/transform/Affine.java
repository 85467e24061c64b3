// Stand-in for Flywheel's Affine (dev.engine_room.flywheel.lib.transform): translate, rotate and scale together.
package dev.engine_room.flywheel.lib.transform;

public interface Affine<Self extends Affine<Self>> extends Translate<Self>, Rotate<Self>, Scale<Self> {
}
