// Stand-in for Minecraft's CompoundTag (net.minecraft.nbt): called members only.
package net.minecraft.nbt;

public class CompoundTag {
    // Values held for real; a missing or mistyped key answers the game's default.
    private final java.util.Map<String, Object> tags = new java.util.HashMap<>();

    public void putString(String key, String value) {
        tags.put(key, value);
    }

    public String getString(String key) {
        return tags.get(key) instanceof String value ? value : "";
    }

    public void putInt(String key, int value) {
        tags.put(key, value);
    }

    public int getInt(String key) {
        return tags.get(key) instanceof Integer value ? value : 0;
    }

    public void putUUID(String key, java.util.UUID value) {
        tags.put(key, value);
    }

    public boolean hasUUID(String key) {
        return tags.get(key) instanceof java.util.UUID;
    }

    public java.util.UUID getUUID(String key) {
        return (java.util.UUID) tags.get(key);
    }

    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        copy.tags.putAll(tags);
        return copy;
    }
}
