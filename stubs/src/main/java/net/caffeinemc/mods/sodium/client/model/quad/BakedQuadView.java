// Stand-in for Sodium's BakedQuadView (net.caffeinemc.mods.sodium.client.model.quad): the view Sodium mixes into BakedQuad.
package net.caffeinemc.mods.sodium.client.model.quad;

public interface BakedQuadView extends ModelQuadView {
}
