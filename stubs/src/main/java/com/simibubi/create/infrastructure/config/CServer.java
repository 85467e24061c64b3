// Stand-in for Create's CServer (com.simibubi.create.infrastructure.config): called sections only.
package com.simibubi.create.infrastructure.config;

import net.createmod.catnip.config.ConfigBase;

public class CServer extends ConfigBase {
    public final CKinetics kinetics = new CKinetics();
}