// Stand-in for Ponder's PonderLevel (net.createmod.ponder.api.level): a scene level, never a real world.
package net.createmod.ponder.api.level;

import net.minecraft.world.level.Level;

public abstract class PonderLevel extends Level {
    protected PonderLevel() {
        super(true);
    }
}
