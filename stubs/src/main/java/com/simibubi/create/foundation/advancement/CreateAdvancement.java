// Stand-in for Create's CreateAdvancement (com.simibubi.create.foundation.advancement): awarding does nothing here.
package com.simibubi.create.foundation.advancement;

import net.minecraft.world.entity.player.Player;

public class CreateAdvancement {
    public void awardTo(Player player) {
    }
}