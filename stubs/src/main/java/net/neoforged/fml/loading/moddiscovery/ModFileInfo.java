// Stand-in for FML's ModFileInfo: one loaded mod file.
package net.neoforged.fml.loading.moddiscovery;

public class ModFileInfo {
    private final String modId;
    private final ModFile file;

    public ModFileInfo(String modId, ModFile file) {
        this.modId = modId;
        this.file = file;
    }

    public ModFile getFile() {
        return file;
    }

    public String moduleName() {
        return modId;
    }
}
