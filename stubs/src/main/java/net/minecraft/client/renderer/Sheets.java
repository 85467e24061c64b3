// Stand-in for Minecraft's Sheets (net.minecraft.client.renderer): called members only; one render type per sheet.
package net.minecraft.client.renderer;

public class Sheets {
    private static final RenderType SOLID_BLOCK_SHEET = RenderType.solid();
    private static final RenderType CUTOUT_BLOCK_SHEET = RenderType.cutout();

    public static RenderType solidBlockSheet() {
        return SOLID_BLOCK_SHEET;
    }

    public static RenderType cutoutBlockSheet() {
        return CUTOUT_BLOCK_SHEET;
    }
}
