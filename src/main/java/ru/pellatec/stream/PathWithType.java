package ru.pellatec.stream;

/**
 * A path together with its geometry type code (0 point, 2 line string, 3 polygon).
 */
public class PathWithType {
    private final Path path;
    private final byte type;

    public PathWithType(Path path, byte type) {
        this.path = path;
        this.type = type;
    }

    public Path getPath() {
        return path;
    }

    public byte getType() {
        return type;
    }
}
