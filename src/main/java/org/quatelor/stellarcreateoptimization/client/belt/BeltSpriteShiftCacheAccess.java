/*
 * Lets a caller set a belt's scrolling sprite shift and its U and V scroll speeds.
 */
package org.quatelor.stellarcreateoptimization.client.belt;

import net.createmod.catnip.render.SpriteShiftEntry;

public interface BeltSpriteShiftCacheAccess {
    void stellar$setBeltScrollingSpriteShift(SpriteShiftEntry spriteShift, float uSpeed, float vSpeed);
}
