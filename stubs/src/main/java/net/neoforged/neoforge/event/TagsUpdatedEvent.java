// Stand-in for NeoForge's TagsUpdatedEvent (net.neoforged.neoforge.event): game-bus event after tags (re)load.
package net.neoforged.neoforge.event;

import net.minecraft.core.RegistryAccess;
import net.neoforged.bus.api.Event;

public class TagsUpdatedEvent extends Event {
    private final RegistryAccess registryAccess;
    private final boolean fromClientPacket;
    private final boolean integratedServer;

    public TagsUpdatedEvent(RegistryAccess registryAccess, boolean fromClientPacket, boolean isIntegratedServerConnection) {
        this.registryAccess = registryAccess;
        this.fromClientPacket = fromClientPacket;
        this.integratedServer = isIntegratedServerConnection;
    }

    public RegistryAccess getRegistryAccess() {
        return registryAccess;
    }

    public boolean shouldUpdateStaticData() {
        return !fromClientPacket || !integratedServer;
    }
}