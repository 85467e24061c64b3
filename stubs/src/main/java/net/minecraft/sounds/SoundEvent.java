// Stand-in for Minecraft's SoundEvent (net.minecraft.sounds): a sound's identity only.
package net.minecraft.sounds;

public class SoundEvent {
}
