// Stand-in for Catnip's MutableTemplateMesh (net.createmod.catnip.render): a TemplateMesh whose vertices can be written.
package net.createmod.catnip.render;

public class MutableTemplateMesh extends TemplateMesh {
    public MutableTemplateMesh(int vertexCount) {
        super(vertexCount);
    }

    public void x(int index, float x) {
        this.x[index] = x;
    }

    public void y(int index, float y) {
        this.y[index] = y;
    }

    public void z(int index, float z) {
        this.z[index] = z;
    }

    public void u(int index, float u) {
        this.u[index] = u;
    }

    public void v(int index, float v) {
        this.v[index] = v;
    }

    public void color(int index, int color) {
        this.color[index] = color;
    }

    public void light(int index, int light) {
        this.light[index] = light;
    }

    public void overlay(int index, int overlay) {
        this.overlay[index] = overlay;
    }

    public void normal(int index, int normal) {
        this.normal[index] = normal;
    }
}
