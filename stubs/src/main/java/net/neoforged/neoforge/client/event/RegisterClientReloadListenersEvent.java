// Stand-in for NeoForge's RegisterClientReloadListenersEvent (net.neoforged.neoforge.client.event): mod-bus event collecting client resource reload listeners.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterClientReloadListenersEvent extends Event implements IModBusEvent {
    private final List<PreparableReloadListener> listeners = new ArrayList<>();

    public void registerReloadListener(PreparableReloadListener listener) {
        listeners.add(listener);
    }

    // Not in NeoForge: lets a host run the registered listeners as a reload would.
    public List<PreparableReloadListener> getListeners() {
        return listeners;
    }
}
