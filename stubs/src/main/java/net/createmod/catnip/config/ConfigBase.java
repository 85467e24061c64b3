// Stand-in for Catnip's ConfigBase (net.createmod.catnip.config): config value holders answering their defaults.
package net.createmod.catnip.config;

public abstract class ConfigBase {
    public static class ConfigInt {
        private final int value;

        public ConfigInt(int value) {
            this.value = value;
        }

        public Integer get() {
            return value;
        }
    }
}