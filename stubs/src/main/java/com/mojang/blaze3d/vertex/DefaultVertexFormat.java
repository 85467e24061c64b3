// Stand-in for Minecraft's DefaultVertexFormat (com.mojang.blaze3d.vertex): called members only; formats carry their real vertex sizes.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    public static final VertexFormat BLOCK = new VertexFormat(32);
    public static final VertexFormat NEW_ENTITY = new VertexFormat(36);

    private DefaultVertexFormat() {
    }
}
