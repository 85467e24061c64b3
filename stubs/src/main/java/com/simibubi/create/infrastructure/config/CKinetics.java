// Stand-in for Create's CKinetics (com.simibubi.create.infrastructure.config): called values at Create's defaults.
package com.simibubi.create.infrastructure.config;

import net.createmod.catnip.config.ConfigBase;

public class CKinetics extends ConfigBase {
    public final ConfigInt fanBlockCheckRate = new ConfigInt(30);
}