// Stand-in for Flywheel's NoOverlayVertexView (dev.engine_room.flywheel.lib.vertex): the BLOCK layout, 32 bytes a vertex.
package dev.engine_room.flywheel.lib.vertex;

public class NoOverlayVertexView extends AbstractVertexView {
    @Override
    public long stride() {
        return 32L;
    }
}
