// Stand-in for Minecraft's LivingEntity (net.minecraft.world.entity).
package net.minecraft.world.entity;

public class LivingEntity extends Entity {
}
