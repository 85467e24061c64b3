// Stand-in for Registrate's RegistryEntry (com.tterrag.registrate.util.entry): a DeferredHolder of a registered value.
package com.tterrag.registrate.util.entry;

import net.neoforged.neoforge.registries.DeferredHolder;

public class RegistryEntry<R, S extends R> extends DeferredHolder<R, S> {
    protected RegistryEntry(S value) {
        super(value);
    }
}
