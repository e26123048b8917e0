package com.zalsavan.rag;

import com.zalsavan.annotations.ClassConfig;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;

/** Resolves declared knowledge paths to absolute, normalized paths, so they compare by location. */
public final class KnowledgePaths {

    private KnowledgePaths() {
    }

    /** Resolves against the configured base directory, if any. */
    public static Path resolve(String path) {
        return resolve(path, ClassConfig.baseDirectory().orElse(null));
    }

    /**
     * Resolves a relative path against {@code base}, or the working directory when it is null.
     *
     * @throws InvalidPathException when the path cannot be parsed
     */
    public static Path resolve(String path, Path base) {
        Path given = Path.of(path.strip());
        Path resolved = given.isAbsolute() || base == null ? given : base.resolve(given);
        return resolved.toAbsolutePath().normalize();
    }
}
