// Stand-in for Catnip's IntAttached (net.createmod.catnip.data): an int paired with a value.
package net.createmod.catnip.data;

public class IntAttached<V> {
}
