// Stand-in for NeoForge's ModelEvent (net.neoforged.neoforge.client.event): the bake-completed event (mod bus).
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public abstract class ModelEvent extends Event {
    public static class BakingCompleted extends ModelEvent implements IModBusEvent {
    }
}
