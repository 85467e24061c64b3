// Stand-in for NeoForge's RenderTypeGroup (net.neoforged.neoforge.client): the record and its empty instance.
package net.neoforged.neoforge.client;

import net.minecraft.client.renderer.RenderType;

public record RenderTypeGroup(RenderType block, RenderType entity, RenderType entityFabulous) {
    public static final RenderTypeGroup EMPTY = new RenderTypeGroup(null, null, null);
}
