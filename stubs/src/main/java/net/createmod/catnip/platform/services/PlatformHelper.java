// Stand-in for Catnip's PlatformHelper (net.createmod.catnip.platform.services): called members only.
package net.createmod.catnip.platform.services;

import java.util.function.Supplier;

public interface PlatformHelper {
    void executeOnClientOnly(Supplier<Runnable> toRun);
}
