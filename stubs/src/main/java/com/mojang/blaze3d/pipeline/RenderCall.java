// Stand-in for Minecraft's RenderCall (com.mojang.blaze3d.pipeline): a queued render-thread task.
package com.mojang.blaze3d.pipeline;

@FunctionalInterface
public interface RenderCall {
    void execute();
}
