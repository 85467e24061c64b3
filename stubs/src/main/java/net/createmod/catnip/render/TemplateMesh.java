// Stand-in for Catnip's TemplateMesh (net.createmod.catnip.render): called members only; per-vertex data held in arrays.
package net.createmod.catnip.render;

public class TemplateMesh {
    private final int vertexCount;
    protected final float[] x;
    protected final float[] y;
    protected final float[] z;
    protected final float[] u;
    protected final float[] v;
    protected final int[] color;
    protected final int[] light;
    protected final int[] normal;
    protected final int[] overlay;

    public TemplateMesh(int vertexCount) {
        this.vertexCount = vertexCount;
        x = new float[vertexCount];
        y = new float[vertexCount];
        z = new float[vertexCount];
        u = new float[vertexCount];
        v = new float[vertexCount];
        color = new int[vertexCount];
        light = new int[vertexCount];
        normal = new int[vertexCount];
        overlay = new int[vertexCount];
    }

    public int vertexCount() {
        return vertexCount;
    }

    public boolean isEmpty() {
        return vertexCount == 0;
    }

    public float x(int index) {
        return x[index];
    }

    public float y(int index) {
        return y[index];
    }

    public float z(int index) {
        return z[index];
    }

    public float u(int index) {
        return u[index];
    }

    public float v(int index) {
        return v[index];
    }

    public int color(int index) {
        return color[index];
    }

    public int light(int index) {
        return light[index];
    }

    public int normal(int index) {
        return normal[index];
    }

    public int overlay(int index) {
        return overlay[index];
    }
}
