// Stand-in for Create's CreateBuiltInRegistries (com.simibubi.create.api.registry): called registries only, empty until filled.
package com.simibubi.create.api.registry;

import com.simibubi.create.content.kinetics.fan.processing.FanProcessingType;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;

public class CreateBuiltInRegistries {
    public static final Registry<FanProcessingType> FAN_PROCESSING_TYPE = new MappedRegistry<>();
}