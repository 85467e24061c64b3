// Stand-in for Flywheel's FullVertexView (dev.engine_room.flywheel.lib.vertex): the NEW_ENTITY layout, 36 bytes a vertex.
package dev.engine_room.flywheel.lib.vertex;

public class FullVertexView extends AbstractVertexView {
    @Override
    public long stride() {
        return 36L;
    }
}
