// Stand-in for FML's LoadingModList: answers from the mods the host declares present.
package net.neoforged.fml.loading;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.neoforged.fml.loading.moddiscovery.ModFile;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;

public final class LoadingModList {
    private static LoadingModList current = new LoadingModList(Map.of());
    private final Map<String, ModFileInfo> files = new LinkedHashMap<>();

    private LoadingModList(Map<String, Path> mods) {
        mods.forEach((id, location) -> files.put(id, new ModFileInfo(id, new ModFile(location))));
    }

    /** Host side: declares the mods present, each with the directory or jar its classes are read from. */
    public static LoadingModList of(Map<String, Path> mods) {
        current = new LoadingModList(mods);
        return current;
    }

    public static LoadingModList get() {
        return current;
    }

    public ModFileInfo getModFileById(String modId) {
        return files.get(modId);
    }

    public Set<String> modIds() {
        return files.keySet();
    }
}
