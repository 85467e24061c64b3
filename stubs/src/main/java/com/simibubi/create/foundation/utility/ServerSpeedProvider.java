// Stand-in for Create's ServerSpeedProvider (com.simibubi.create.foundation.utility): a settable speed and a read counter.
package com.simibubi.create.foundation.utility;

public class ServerSpeedProvider {
    private static float speed = 1.0F;
    private static int reads;

    public static float get() {
        reads++;
        return speed;
    }

    // Host and tests set the speed and read how often it was asked for.
    public static void set(float value) {
        speed = value;
    }

    public static int reads() {
        return reads;
    }
}
