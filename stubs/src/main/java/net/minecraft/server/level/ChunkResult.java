// Stand-in for Minecraft's ChunkResult (net.minecraft.server.level): a chunk or an error, computed for real.
package net.minecraft.server.level;

public interface ChunkResult<T> {
    static <T> ChunkResult<T> of(T value) {
        return new Success<>(value);
    }

    static <T> ChunkResult<T> error(String error) {
        return new Fail<>(error);
    }

    T orElse(T other);

    record Success<T>(T value) implements ChunkResult<T> {
        @Override
        public T orElse(T other) {
            return value;
        }
    }

    record Fail<T>(String error) implements ChunkResult<T> {
        @Override
        public T orElse(T other) {
            return other;
        }
    }
}
