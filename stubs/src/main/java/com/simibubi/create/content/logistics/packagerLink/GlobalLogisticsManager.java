// Stand-in for Create's GlobalLogisticsManager (com.simibubi.create.content.logistics.packagerLink): no links outside the game.
package com.simibubi.create.content.logistics.packagerLink;

import java.util.UUID;

public class GlobalLogisticsManager {
    public int getUnloadedLinkCount(UUID network) {
        return 0;
    }
}