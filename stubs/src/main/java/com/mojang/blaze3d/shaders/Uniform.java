// Stand-in for Minecraft's shader Uniform (com.mojang.blaze3d.shaders): called members only; setters store nothing.
package com.mojang.blaze3d.shaders;

import org.joml.Matrix4f;

public class Uniform implements AutoCloseable {
    public void set(float value) {
    }

    public void set(float[] values) {
    }

    public void set(Matrix4f matrix) {
    }

    public void set(org.joml.Matrix3f matrix) {
    }

    public void upload() {
    }

    @Override
    public void close() {
    }
}
