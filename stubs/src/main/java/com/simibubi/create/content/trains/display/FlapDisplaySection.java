// Stand-in for Create's FlapDisplaySection (com.simibubi.create.content.trains.display): the fields and methods the display-board code names.
package com.simibubi.create.content.trains.display;

import net.minecraft.util.RandomSource;

public class FlapDisplaySection {
    float size;
    boolean singleFlap;
    boolean hasGap;
    boolean wideFlaps;
    String text = "";
    String[] cyclingOptions;
    boolean[] spinning;
    int spinningTicks;

    /**
     * cyclingOptions is ignored here; Create turns it into the cyclingOptions array.
     */
    public FlapDisplaySection(float width, String cyclingOptions, boolean singleFlap, boolean hasGap) {
        this.size = width;
        this.singleFlap = singleFlap;
        this.hasGap = hasGap;
    }

    public void refresh(boolean instant) {
    }

    public int tick(boolean instant, RandomSource randomSource) {
        return 0;
    }

    public float getSize() {
        return size;
    }

    public boolean renderCharsIndividually() {
        return !singleFlap;
    }
}
