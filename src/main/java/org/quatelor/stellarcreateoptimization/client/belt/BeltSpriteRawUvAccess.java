package org.quatelor.stellarcreateoptimization.client.belt;

/** Exposes a sprite's raw U0/V0 origin. */
public interface BeltSpriteRawUvAccess {
    /**
     * BeltSpriteShiftCache casts every sprite it shifts to this type.
     */
    float stellar$getRawU0();

    float stellar$getRawV0();
}
