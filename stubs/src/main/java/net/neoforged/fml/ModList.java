// Stand-in for FML's ModList: answers from the mods the host declared to LoadingModList.
package net.neoforged.fml;

import net.neoforged.fml.loading.LoadingModList;

public final class ModList {
    private static final ModList INSTANCE = new ModList();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return LoadingModList.get().getModFileById(modId) != null;
    }
}
