// Stand-in for FML's FMLEnvironment: the side the host starts, settable by the host.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    public static Dist dist = Dist.CLIENT;
    public static boolean production = false;

    private FMLEnvironment() {
    }
}
