// Stand-in for Minecraft's Minecraft (net.minecraft.client): called members only; no window, no renderer until a host sets one.
package net.minecraft.client;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.entity.Entity;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    @Nullable
    public GameRenderer gameRenderer;
    @Nullable
    public net.minecraft.client.multiplayer.ClientLevel level;
    @Nullable
    public net.minecraft.client.player.LocalPlayer player;
    @Nullable
    public net.minecraft.client.renderer.LevelRenderer levelRenderer;
    public net.minecraft.client.gui.Font font;
    @Nullable
    private Entity cameraEntity;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    // No atlas is stitched outside the game: every id maps to a sprite spanning the whole atlas.
    public java.util.function.Function<net.minecraft.resources.ResourceLocation,
            net.minecraft.client.renderer.texture.TextureAtlasSprite> getTextureAtlas(
            net.minecraft.resources.ResourceLocation location) {
        return id -> new net.minecraft.client.renderer.texture.TextureAtlasSprite(0.0F, 1.0F, 0.0F, 1.0F);
    }

    public com.mojang.blaze3d.platform.Window getWindow() {
        return null;
    }

    public net.minecraft.client.renderer.entity.ItemRenderer getItemRenderer() {
        return null;
    }

    @Nullable
    public Entity getCameraEntity() {
        return cameraEntity;
    }

    // Outside the game the calling thread counts as the client thread.
    public boolean isSameThread() {
        return true;
    }

    // Runs the task at once, as the client thread would on its next turn.
    public void execute(Runnable task) {
        task.run();
    }

    public net.minecraft.client.color.item.ItemColors getItemColors() {
        return null;
    }

    public void setCameraEntity(@Nullable Entity entity) {
        this.cameraEntity = entity;
    }
}
