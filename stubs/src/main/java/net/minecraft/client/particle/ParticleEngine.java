// Stand-in for Minecraft's ParticleEngine (net.minecraft.client.particle): the members the destroy-dust mixin names; keeps no particles.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class ParticleEngine {
    protected ClientLevel level;

    public void add(Particle particle) {
    }

    public void tick() {
    }

    public void destroy(BlockPos pos, BlockState state) {
    }
}
