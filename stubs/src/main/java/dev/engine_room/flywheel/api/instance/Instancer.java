// Stand-in for Flywheel's Instancer (dev.engine_room.flywheel.api.instance): called members only.
package dev.engine_room.flywheel.api.instance;

public interface Instancer<I extends Instance> {
    I createInstance();
}
