// Stand-in for Catnip's ConfigBase (net.createmod.catnip.config): config value holders answering their defaults.
package net.createmod.catnip.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public abstract class ConfigBase {
    public static class CValue<V, T extends ModConfigSpec.ConfigValue<V>> {
        private final V value;

        public CValue(V value) {
            this.value = value;
        }

        /**
         * Catnip reads the loaded config value instead, so file edits show.
         */
        public V get() {
            return value;
        }
    }

    public static class ConfigInt extends CValue<Integer, ModConfigSpec.IntValue> {
        public ConfigInt(int value) {
            super(value);
        }
    }
}
