// Stand-in for Flywheel's ColoredLitInstance (dev.engine_room.flywheel.lib.instance): called members only; colour and light held for real.
package dev.engine_room.flywheel.lib.instance;

public abstract class ColoredLitInstance implements FlatLit {
    public byte red = (byte) 0xFF;
    public byte green = (byte) 0xFF;
    public byte blue = (byte) 0xFF;
    public byte alpha = (byte) 0xFF;

    public int light = 0;

    public ColoredLitInstance color(int red, int green, int blue) {
        this.red = (byte) red;
        this.green = (byte) green;
        this.blue = (byte) blue;
        return this;
    }

    @Override
    public ColoredLitInstance light(int light) {
        this.light = light;
        return this;
    }
}
