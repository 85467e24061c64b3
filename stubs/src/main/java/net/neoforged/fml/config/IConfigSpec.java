// Stand-in for FML's IConfigSpec: what a registered config holds.
package net.neoforged.fml.config;

public interface IConfigSpec {
}
