// Stand-in for NeoForge's ModelData (net.neoforged.neoforge.client.model.data): the empty instance.
package net.neoforged.neoforge.client.model.data;

public final class ModelData {
    public static final ModelData EMPTY = new ModelData();

    private ModelData() {
    }
}
