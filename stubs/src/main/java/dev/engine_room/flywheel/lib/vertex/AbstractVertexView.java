// Stand-in for Flywheel's AbstractVertexView (dev.engine_room.flywheel.lib.vertex): pointer and count held; attribute writes do nothing.
package dev.engine_room.flywheel.lib.vertex;

public abstract class AbstractVertexView implements VertexView {
    protected long ptr;
    protected int vertexCount;
    protected Object nativeMemoryOwner;

    @Override
    public long ptr() {
        return ptr;
    }

    @Override
    public void ptr(long ptr) {
        this.ptr = ptr;
    }

    @Override
    public int vertexCount() {
        return vertexCount;
    }

    @Override
    public void vertexCount(int vertexCount) {
        this.vertexCount = vertexCount;
    }

    @Override
    public void nativeMemoryOwner(Object owner) {
        this.nativeMemoryOwner = owner;
    }

    /**
     * Flywheel's vertex views store each attribute value into native memory at ptr plus index
     * times stride; every setter here discards its value.
     */
    @Override
    public void x(int index, float x) {
    }

    @Override
    public void y(int index, float y) {
    }

    @Override
    public void z(int index, float z) {
    }

    @Override
    public void r(int index, float r) {
    }

    @Override
    public void g(int index, float g) {
    }

    @Override
    public void b(int index, float b) {
    }

    @Override
    public void a(int index, float a) {
    }

    @Override
    public void u(int index, float u) {
    }

    @Override
    public void v(int index, float v) {
    }

    @Override
    public void overlay(int index, int overlay) {
    }

    @Override
    public void light(int index, int light) {
    }

    @Override
    public void normalX(int index, float normalX) {
    }

    @Override
    public void normalY(int index, float normalY) {
    }

    @Override
    public void normalZ(int index, float normalZ) {
    }
}
