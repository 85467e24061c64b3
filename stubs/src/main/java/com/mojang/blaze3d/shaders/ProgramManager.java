// Stand-in for Minecraft's ProgramManager (com.mojang.blaze3d.shaders): called members only; no GL calls.
package com.mojang.blaze3d.shaders;

public final class ProgramManager {
    private ProgramManager() {
    }

    public static void glUseProgram(int program) {
    }
}
