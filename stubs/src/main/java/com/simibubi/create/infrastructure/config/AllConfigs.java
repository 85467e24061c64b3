// Stand-in for Create's AllConfigs (com.simibubi.create.infrastructure.config): the server config at its defaults.
package com.simibubi.create.infrastructure.config;

public class AllConfigs {
    private static final CServer SERVER = new CServer();

    public static CServer server() {
        return SERVER;
    }
}
